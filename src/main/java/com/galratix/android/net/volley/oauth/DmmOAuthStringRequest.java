/*
 * A string request from DmmStringRequest, marked with DmmOAuthRequest so DmmOAuthStack signs it.
 * Each constructor passes straight to the matching parent one, so the body still comes from form
 * parameters or a JSON object. For POST and PUT the stack signs with the getParams map, so form
 * parameters are part of the signature while a JSON body is not.
 */
package com.galratix.android.net.volley.oauth;

import com.galratix.android.net.volley.DmmStringRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * StringRequestにDmmOAuthRequestインタフェースを加えた拡張。
 */
public class DmmOAuthStringRequest extends DmmStringRequest implements DmmOAuthRequest {

	public DmmOAuthStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	public DmmOAuthStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	public DmmOAuthStringRequest(int method, String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, params, listener, errorListener);
	}

	public DmmOAuthStringRequest(int method, String url, JSONObject JsonObject, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, JsonObject, listener, errorListener);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return super.getParams();
	}
}

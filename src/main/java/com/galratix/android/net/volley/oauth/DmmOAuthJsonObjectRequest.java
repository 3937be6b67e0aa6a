/*
 * A Volley JSON object request marked with DmmOAuthRequest for OAuth signing; getParams is made
 * public but keeps the inherited result.
 */
package com.galratix.android.net.volley.oauth;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class DmmOAuthJsonObjectRequest extends JsonObjectRequest implements
		DmmOAuthRequest {

	public DmmOAuthJsonObjectRequest(int method, String url,
			JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	public DmmOAuthJsonObjectRequest(String url,
			JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// The method follows the body: a null jsonRequest gives GET, and any object gives POST,
		// e.g. new JSONObject() still posts "{}".
		this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest,
				listener, errorListener);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return super.getParams();
	}
}

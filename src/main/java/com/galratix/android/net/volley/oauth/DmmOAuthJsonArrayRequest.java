/*
 * A Volley JSON array request marked with DmmOAuthRequest so the OAuth stack can sign it; the
 * constructor sends a GET, and getParams only makes the inherited method public.
 */
package com.galratix.android.net.volley.oauth;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

public class DmmOAuthJsonArrayRequest extends JsonArrayRequest implements
		DmmOAuthRequest {

	public DmmOAuthJsonArrayRequest(String url,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return super.getParams();
	}
}

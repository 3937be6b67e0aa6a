package com.galratix.android.net.volley.oauth;

import com.galratix.games.android.volley.AuthFailureError;
import com.galratix.games.android.volley.Response;
import com.galratix.games.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

/**
 * Marker implementation so DmmOAuthStack signs this GET array request.
 */
public class DmmOAuthJsonArrayRequest extends JsonArrayRequest implements
		DmmOAuthRequest {

	public DmmOAuthJsonArrayRequest(String url,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		// Made public to satisfy DmmOAuthRequest.
		return super.getParams();
	}
}

/*
 * Turns an OpenSocial response whose JSON wraps one result under a URL key into a CallbackResponse
 * holding that URL, the body, the status code and the headers as strings. getCallbackResponseData
 * unwraps the first key and flattens the inner object with Util.convertJsonToMap. It then copies
 * the "body", "rc" and "headers" entries. It returns null for a null response or JSON, or when
 * unwrapping or conversion fails.
 */
package com.galratix.android.api.opensocial.makerequest;

import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmMakeRequestResponse {

	public static CallbackResponse getCallbackResponseData(DmmOpenSocialResponse response) {
		CallbackResponse callbackResponse = null;
		if (response != null && response.getJson() != null) {
			JSONObject json = response.getJson();

			Iterator<String> iterator = json.keys();

			String url = null;
			// Only the first key is read; with no keys, url stays null and the top-level object
			// itself is converted.
			if (iterator.hasNext()) {
				try {
					url = iterator.next();
					json = json.getJSONObject(url);
				} catch (JSONException e) {
					return null;
				}
			}

			Map<String, Object> map;
			try {
				map = Util.convertJsonToMap(json);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			
			callbackResponse = new CallbackResponse();

			callbackResponse.mUrl = url;
			callbackResponse.mBody = map.get("body");
			callbackResponse.mCode = (Integer)map.get("rc");
			// Null header values are dropped and the rest are stringified; any failure leaves
			// mHeaders null rather than half filled.
			if (map.containsKey("headers") && map.get("headers") instanceof Map<?, ?>) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> headers = (Map<String, Object>)map.get("headers");
					callbackResponse.mHeaders = new HashMap<String, String>(headers.size());
					for (String ctrlKey: headers.keySet()) {
						Object value = headers.get(ctrlKey);
						if (value != null) {
							callbackResponse.mHeaders.put(ctrlKey, value.toString());
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					callbackResponse.mHeaders = null;
				}
			}

		}
		return callbackResponse;
	}

	public static class CallbackResponse {
		private String mUrl;
		private Map<String, String> mHeaders;
		private int mCode;
		private Object mBody;

		public int getCode() {
			return mCode;
		}

		public Object getBody() {
			return mBody;
		}

		public String getUrl() {
			return mUrl;
		}

		public Map<String, String> getHeaders() {
			return mHeaders;
		}

		/**
		 * Integer division keeps the hundreds digit: 204 / 100 = 2 counts as success, while 302 /
		 * 100 = 3 does not.
		 */
		public boolean isSuccess() {
			return mCode / 100 == 2;
		}
	}
}

/*
 * A Volley string request that can carry form parameters or a JSON object as its body. Form
 * parameters go through Volley's usual getParams encoding. Only when that gives no body is the
 * JSON object's text sent, in the same charset. The URL-only constructor issues a GET.
 */
package com.galratix.android.net.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class DmmStringRequest extends StringRequest {

	/**
	 * Each constructor sets at most one of these two fields, and the other stays null.
	 */
	protected Map<String, String> mBodyParameter = null;
	protected JSONObject mBodyJsonObject = null;

	public DmmStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	public DmmStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		this(Method.GET, url, listener, errorListener);
	}

	public DmmStringRequest(int method, String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		this(method, url, listener, errorListener);
		mBodyParameter = params;
	}

	public DmmStringRequest(int method, String url, JSONObject JsonObject, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		this(method, url, listener, errorListener);
		mBodyJsonObject = JsonObject;
	}

	/**
	 * Postなどでパラメータを指定する場合に設定されたパラメータを返す。
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mBodyParameter;
	}

	/**
	 * POSTのBodyメンバーが取得された時、HTTPエンコーディング設定
	 * @return パラメータのエンコーディング
	 */
	@Override
	protected String getParamsEncoding() {
		return super.getParamsEncoding();
	}

	/**
	 * getParamsによるボディがなければ、JSON指定のオブジェクトをボディにする。
	 */
	@Override
	public byte[] getBody() throws AuthFailureError {

		byte[] bodyData = super.getBody();
		// Volley's base getBody returns null when getParams is null or empty, so an empty
		// parameter map with a JSON object still sends the JSON.
		if (bodyData == null && (mBodyJsonObject != null))
			try {
				bodyData = mBodyJsonObject.toString().getBytes(getParamsEncoding());
			} catch (UnsupportedEncodingException e) {
				// On an unsupported charset the trace is printed and null is returned, so the
				// request goes out with no body.
				e.printStackTrace();
			}
		return bodyData;
	}
}

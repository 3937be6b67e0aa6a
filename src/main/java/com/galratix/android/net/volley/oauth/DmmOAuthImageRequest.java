/*
 * A Volley image request marked with DmmOAuthRequest so the OAuth stack signs it; getParams is
 * made public for that interface and returns the inherited value, which is null in Volley's base
 * Request.
 */
package com.galratix.android.net.volley.oauth;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/**
 * OAuth署名付きで画像URLに接続して結果を受け取るリクエスト。
 */
public class DmmOAuthImageRequest extends ImageRequest implements
		DmmOAuthRequest {

	public DmmOAuthImageRequest(String url, Response.Listener<Bitmap> listener,
			int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
			Response.ErrorListener errorListener) {
		super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return super.getParams();
	}
}

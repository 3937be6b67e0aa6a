/*
 * Marks Volley requests to be OAuth-signed and makes their form parameters public for the signer.
 */
package com.galratix.android.net.volley.oauth;

import com.android.volley.AuthFailureError;

import java.util.Map;

/**
 * oauthでバックエンドに接続するAPIで使うAndroid Volleyライブラリのリクエストを改造するための拡張インタフェース。
 */
public interface DmmOAuthRequest {
	public Map<String, String> getParams() throws AuthFailureError;
}

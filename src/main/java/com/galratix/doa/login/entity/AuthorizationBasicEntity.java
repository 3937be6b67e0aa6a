/*
 * Adds a token endpoint answer's fields to ApiResult: the access and refresh tokens, the token
 * type, the scope, the expiry and the parsed IdToken, each read and written through plain
 * accessors.
 */
package com.galratix.doa.login.entity;

import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.connect.entity.IdToken;

/**
 * トークンエンドポイントの結果。
 */
public class AuthorizationBasicEntity extends ApiResult {

	/**
	 * Every field stays null, or 0 for expire, until its setter runs; nothing here checks the
	 * values.
	 */
	private String accessToken;
	private String tokenType;
	private String refreshToken;
	private String scope;
	private int expire;
	private IdToken idToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	public IdToken getIdToken() {
		return idToken;
	}

	public void setIdToken(IdToken idToken) {
		this.idToken = idToken;
	}
}

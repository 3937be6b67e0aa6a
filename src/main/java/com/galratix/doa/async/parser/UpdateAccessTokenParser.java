/*
 * Parses the response to a refresh request, with grant_type and refresh_token required, into an
 * AuthorizationBasicEntity and saves the new access token, refresh token, type, expiration and
 * scope through DOAAgent. The refresh_token from the response is passed to saveRefreshToken on
 * each success.
 */
package com.galratix.doa.async.parser;

import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiDataParser;
import com.galratix.doa.connect.ApiConnect;
import com.galratix.doa.login.entity.AuthorizationBasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセストークンの更新リクエストの実行結果をパースするクラス
 * @see ApiTask
 * @see ApiResult
 * @see AuthorizationBasicEntity
 */
public class UpdateAccessTokenParser extends ApiDataParser{

	public static final String API_KEY_GRANT_TYPE = "grant_type";
	public static final String API_KEY_REFRESH_TOKEN = "refresh_token";

	private static final String[] REQUERYED_PARAM_NAMES = {
		API_KEY_GRANT_TYPE,
		API_KEY_REFRESH_TOKEN
	};

	public UpdateAccessTokenParser() {
		setRequiredParamNames(REQUERYED_PARAM_NAMES);
	}

	@Override
	public AuthorizationBasicEntity parseJson(ApiConnect connect) {
		try {

			JSONObject json = new JSONObject(connect.getResponse());

			AuthorizationBasicEntity result = new AuthorizationBasicEntity();

			// headerの情報取得
			JSONObject header = json.getJSONObject("header");
			result.setResultCode(header.getString("result_code"));
			result.setResponseId(header.getString("response_id"));

			// クライアントの情報取得
			JSONObject body = json.getJSONObject("body");
			result.setAccessToken(body.getString("access_token"));
			result.setTokenType(body.getString("token_type"));
			// expires_in arrives as a string; Integer.valueOf throws NumberFormatException on
			// non-numeric text, which is outside this catch.
			result.setExpire(Integer.valueOf(body.getString("expires_in")));
			result.setRefreshToken(body.getString("refresh_token"));
			result.setScope(body.getString("scope"));

			DOAAgent agent = DOAAgent.getInstance();

			//SP連携での有効期限を延長する
			agent.saveAccessToken(result.getAccessToken());
			agent.saveRefreshToken(result.getRefreshToken());
			agent.saveAccessTokenType(result.getTokenType());
			agent.saveAccessTokenExpiration(String.valueOf(result.getExpire()));
			agent.saveAccessTokenScope(result.getScope());

			return result;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}

/*
 * Parses the token response of a grant_type/code request into an AuthorizationBasicEntity and
 * stores the tokens through the DOAAgent singleton. Both request keys must be present and
 * non-empty for ApiTask to connect. Any missing JSON field yields null instead of an entity.
 */
package com.galratix.doa.async.parser;

import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiDataParser;
import com.galratix.doa.connect.ApiConnect;
import com.galratix.doa.connect.entity.IdToken;
import com.galratix.doa.login.entity.AuthorizationBasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基本認証のリクエスト結果をパースするクラス
 * @see ApiTask
 * @see ApiResult
 * @see AuthorizationBasicEntity
 */
public class AuthorizationBasicParser extends ApiDataParser{

	public static final String API_KEY_GRANT_TYPE = "grant_type";
	public static final String API_KEY_CODE = "code";

	private static final String[] REQUERYED_PARAM_NAMES = {
		API_KEY_GRANT_TYPE,
		API_KEY_CODE
	};

	public AuthorizationBasicParser() {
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
			// expires_in is read as a string and converted; a non-numeric value throws
			// NumberFormatException, which this catch does not handle.
			result.setExpire(Integer.valueOf(body.getString("expires_in")));
			result.setRefreshToken(body.getString("refresh_token"));
			result.setScope(body.getString("scope"));

			DOAAgent agent = DOAAgent.getInstance();

			if(body.has("id_token")) {
				String idTokenOrig = body.getString("id_token");
				// The raw token is saved before its claims are decoded, so a malformed claims part
				// leaves it stored while the later token saves are skipped.
				agent.saveIdToken(idTokenOrig);
				IdToken idToken = new IdToken();
				// The second dot-separated JWT piece is decoded to JSON; nonce is optional, while
				// the other five claims must be present.
				JSONObject claims = new JSONObject(getClaimsFromJWT(idTokenOrig));
				idToken.setIss(claims.getString("iss"));
				idToken.setUserId(claims.getString("user_id"));
				idToken.setAud(claims.getString("aud"));
				idToken.setExp(claims.getString("exp"));
				idToken.setIat(claims.getString("iat"));
				if(claims.has("nonce")) {
					idToken.setNonce(claims.getString("nonce"));
				}
				result.setIdToken(idToken);
			}

			//SP連携での有効期限を保存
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

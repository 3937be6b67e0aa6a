/*
 * Reads the reply to the user-check request. When the superclass reports success, four values are
 * read from the top level of the result map and kept as strings. After a failed reply all four
 * stay null, and the getters return these fields as stored.
 */
package com.galratix.android.api.mobile.user.check;

import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.Map;

/**
 * {@link DmmUserCheckResponse} は、DMM アカウント紐づけアクセストークンの取得時に返るレスポンスです。
 * 
 */
public class DmmUserCheckResponse extends DmmApiResponse {
	/**
	 * The OAuth group only collects key names. Its keys are looked up in the top-level result map,
	 * not in a nested object.
	 */
	private interface JsonKey{
		String USER_ID = "user_id";
		String SECURITY_TOKEN = "st";

		interface OAuth{
            String TOKEN = "oauth_token";
            String TOKEN_SECRET = "oauth_token_secret";
		}
	}

    /** User ID */
    private String mUserId;
    /** Authentication token */
    private String mOAuthToken;
    /** Authentication token secret */
    private String mOAuthTokenSecret;
    /** Security token */
    private String mSecurityToken;

    public DmmUserCheckResponse(String url, Map<String, Object> resultMap, Integer statusCode, String error) {
        super(url, resultMap, statusCode, error);

        // A successful result map must contain all four keys with non-null values, because
        // toString is called directly on each lookup. A missing key throws NullPointerException
        // out of the constructor.
        if (isSuccess()) {
            // toString turns a numeric user_id such as 42 into "42".
            mUserId = resultMap.get(JsonKey.USER_ID).toString();
            mOAuthToken = resultMap.get(JsonKey.OAuth.TOKEN).toString();
            mOAuthTokenSecret = resultMap.get(JsonKey.OAuth.TOKEN_SECRET).toString();
            mSecurityToken = resultMap.get(JsonKey.SECURITY_TOKEN).toString();
        }

    }


	/**
	 * DMMユーザのユーザIDを取得します。
	 * @return ユーザID
	 */
	public String getUserId()
	{
		return mUserId;
	}

	/**
     * @return mOAuthToken
     */
    public String getOAuthToken() {
        return mOAuthToken;
    }

    /**
     * @return mOAuthTokenSecret
     */
    public String getOAuthTokenSecret() {
        return mOAuthTokenSecret;
    }

    /**
	 * DMMユーザの認証トークンを取得します。
	 * @return 認証トークン
	 */
	public String getSecurityToken()
	{
		return mSecurityToken;
	}
}

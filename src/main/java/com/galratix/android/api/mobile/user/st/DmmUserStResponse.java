/*
 * Keeps the "st" value from a successful reply as a string and leaves it null after a failed
 * reply.
 */
package com.galratix.android.api.mobile.user.st;

import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.Map;

/**
 * {@link DmmUserStResponse} は、DMM セキュリティトークンの取得時に返るレスポンスです。
 */
public class DmmUserStResponse extends DmmApiResponse {
	private interface JsonKey{
		/** Security token */
		String SECURITY_TOKEN = "st";
	}

    /** Security token */
    private String mSecurityToken;

    public DmmUserStResponse(String url, Map<String, Object> resultMap, Integer statusCode, String error) {
        super(url, resultMap, statusCode, error);

        if (isSuccess()) {
            // On success the "st" key must be present and non-null, or toString throws
            // NullPointerException from the constructor.
            mSecurityToken = resultMap.get(JsonKey.SECURITY_TOKEN).toString();
        }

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

/*
 * Holds one process-wide set of OAuth token, token secret and requester ID in a static instance.
 * createInstance fills it only when none exists, so replacing the values needs clearInstance
 * first. getInstance returns null before creation or after clearing. All three static methods
 * synchronize on the class.
 */
package com.galratix.android.oauth;

/**
 * 認証情報を保持するクラス.
 */
public class DmmApiAuthToken {

    private static DmmApiAuthToken sInstance;

    private String mOAuthToken;
    private String mOAuthRequesterId;
    private String mOAuthTokenSecret;

    /**
     * 保持する**OAuthトークン，OAuthトークンシークレット，OAuthリクエスタID**値を更新します.
     * すでに保持情報を持っている場合は無視されます.<br>
     * 値の更新を行う場合 {@link #clearInstance()} でインスタンスを開放して下さい.
     *
     * @param oAuthToken         OAuthトークン
     * @param oAuthTokenSecret   OAuthトークンシークレット
     * @param oAuthRequesterId       OAuthリクエスタID
     */
    public static synchronized void createInstance(String oAuthToken, String oAuthTokenSecret, String oAuthRequesterId) {
        // A call made while an instance already exists is silently ignored, even when its
        // arguments differ. The fields are filled inside the same lock that getInstance takes, so
        // a getInstance caller never sees a half-filled instance.
        if (sInstance == null) {
            sInstance = new DmmApiAuthToken();
            sInstance.mOAuthToken = oAuthToken;
            sInstance.mOAuthTokenSecret = oAuthTokenSecret;
            sInstance.mOAuthRequesterId = oAuthRequesterId;
        }
    }

    /**
     * 保持情報を破棄します
     */
    public static synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * インスタンスを返します
     * @return インスタンス
     */
    public static synchronized DmmApiAuthToken getInstance() {
        return sInstance;
    }

    /**
     * OAuthトークンを返します
     * @return OAuthトークン
     */
    public String getOAuthToken() {
        return mOAuthToken;
    }

    /**
     * OAuthリクエスタIDを返します
     * @return OAuthリクエスタID
     */
    public String getOAuthRequesterId() {
        return mOAuthRequesterId;
    }

    /**
     * OAuthトークンシークレットを返します
     * @return OAuthトークンシークレット
     */
    public String getOAuthTokenSecret() {
        return mOAuthTokenSecret;
    }
}

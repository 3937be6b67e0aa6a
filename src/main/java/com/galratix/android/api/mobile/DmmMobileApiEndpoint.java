/*
 * Holds the three endpoints from the game store configuration as a process-wide singleton.
 * createInstance sets them once, and getInstance returns null until then.
 */
package com.galratix.android.api.mobile;

/**
 * DMMモバイルAPIのエンドポイントを保持するシングルトンのクラスです。
 */
public class DmmMobileApiEndpoint {
    private static DmmMobileApiEndpoint sInstance = null;

    private String mConfigGetEndpoint;

    private String mUserCheckEndpoint;

    private String mUserStEndpoint;

    /**
     * インスタンスの生成
     * @param configGet 構成設定取得エンドポイント
     * @param userCheck ユーザチェックエンドポイント
     * @param userSt SecurityToken 更新エンドポイント
     */
    public static synchronized void createInstance(String configGet, String userCheck, String userSt) {
        // Only the first call takes effect; later calls are ignored even when their endpoints
        // differ.
        if (sInstance == null) {
            sInstance = new DmmMobileApiEndpoint();

            sInstance.mConfigGetEndpoint = configGet;
            sInstance.mUserCheckEndpoint = userCheck;
            sInstance.mUserStEndpoint = userSt;
        }
    }

    /**
     * インスタンスを取得する
     * @return インスタンス
     */
    public static synchronized DmmMobileApiEndpoint getInstance() {
        // Synchronized like createInstance, so a caller on another thread sees the fully populated
        // instance.
        return sInstance;
    }

    /**
     * 構成設定取得エンドポイントを取得する
     * @return 構成設定取得エンドポイント
     */
    public String getConfigGetEndpoint() {
      return mConfigGetEndpoint;
    }

    /**
     * ユーザチェックエンドポイントを取得する
     * @return ユーザチェックエンドポイント
     */
    public String getUserCheckEndpoint() {
        return mUserCheckEndpoint;
    }

    /**
     * SecurityToken 更新エンドポイントを取得する
     * @return SecurityToken 更新エンドポイント
     */
    public String getUserStEndpoint() {
        return mUserStEndpoint;
    }
}

package com.galratix.android.api;

/**
 * SecurityToken を管理するクラスです。
 */
public class DmmApiSecurityToken {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static DmmApiSecurityToken ourInstance = new DmmApiSecurityToken();

    private String mSecurityToken;

    private long mUpdatedTime = 0;

    private final static long UPDATE_THRESHOLD = 30 * 60 * 1000; // 30 minuites

    private DmmApiSecurityToken() {

    }

    /**
     * インスタンスを取得する
     * @return インスタンス
     */
    public static DmmApiSecurityToken getInstance() {
        return ourInstance;
    }

    /**
     * SecurityToken を取得する
     * @return SecurityToken
     */
    public String getSecurityToken() {
        return mSecurityToken;
    }

    /**
     * SecurityToken を更新する
     * @param securityToken SecurityToken
     */
    public void updateSecurityToken(String securityToken) {
        // A null token resets the timestamp to 0, so isNeedSecurityTokenUpdate reports true right
        // away.
        mUpdatedTime = (securityToken == null ? 0 : System.currentTimeMillis());
        mSecurityToken = securityToken;
    }

    /**
     * SecurityToken を更新する必要があるかどうかを調べる
     * @return SecutiryToken 更新が必要な場合は true, 更新する必要が無い場合は false
     */
    public boolean isNeedSecurityTokenUpdate() {
        // True once more than 30 minutes (1,800,000 ms) have passed since the last non-null
        // update, and always true before any update.
        return System.currentTimeMillis() - mUpdatedTime > UPDATE_THRESHOLD;
    }

}

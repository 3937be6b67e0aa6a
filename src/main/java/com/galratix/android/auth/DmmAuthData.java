package com.galratix.android.auth;

/*
 * 固有ID、システムID を保持するクラス
 * 取得したユニーク ID、セキュア ID を保持しておき参照出来るようにします。
 */

public class DmmAuthData {

    /**
     * 固有ID／システムIDを保持するクラスのインスタンス
     */
    private static DmmAuthData sInstance = null;

    /** 固有ID：ユニークID */
    private String mUniqueId;
    /** システムID：セキュアID  */
    private String mSecureId;

    /**
     * シングルトンのインスタンスを生成します。
     * 
     * @param unique ユニークID
     * @param secure セキュアID
     */
    public static synchronized void createInstance(String unique, String secure) {

        // Only the first call takes effect; later calls are ignored until clearInstance runs, so
        // new IDs need a clear first.
        if (sInstance == null) {
            sInstance = new DmmAuthData();

            sInstance.mUniqueId = unique;
            sInstance.mSecureId = secure;
        }
    }

    /**
     * シングルトンのインスタンスを破棄します。
     */
    public static synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * シングルトンのインスタンスを返します。
     * @return 固有ID／システムIDを保持するクラスのインスタンス
     */
    public static synchronized DmmAuthData getInstance() {
        return sInstance;
    }

    /**
     * ユニークIDを取得
     * @return ユニークID
     */
    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * セキュアIDを取得
     * @return セキュアID
     */
    public String getSecureId() {
        return mSecureId;
    }
    
    /**
     * データを利用可能かどうか判定します。
     * 
     * @return 利用可能な場合は true
     */
    public boolean isAvailable() {
        
        // Both IDs must be non-null and non-empty.
        if(mUniqueId == null || "".equals(mUniqueId)) {
            return false;
        }
        if(mSecureId == null || "".equals(mSecureId)) {
            return false;
        }

        return true;
    }
}

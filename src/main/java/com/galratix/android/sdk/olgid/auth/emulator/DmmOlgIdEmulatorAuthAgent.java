/*
 * Keeps the unique and secure ids in its own private shared preferences instead of reading them
 * from DOA. Being logged in means having a non-empty secure id. Callers write the ids through
 * saveUniqueId and saveSecureId. Logout blanks both ids and clears the shared auth data, cookies
 * and API token. Session and token calls at once hand an empty successful ApiResult to the
 * callback, and the token checks report the token as never expired and never updatable.
 */
package com.galratix.android.sdk.olgid.auth.emulator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.util.StringUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * emulator用のAuthAgent
 * DmmOlgIdAuthAgentのもつ情報をDOAなどから取得せず、永続化する
 */
public class DmmOlgIdEmulatorAuthAgent implements DmmOlgIdAuthAgent {

    protected static DmmOlgIdEmulatorAuthAgent sInstance;

    /**
     * Keeps the first context passed in; getInstance returns null until createInstance has run.
     */
    public static synchronized DmmOlgIdEmulatorAuthAgent createInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DmmOlgIdEmulatorAuthAgent(context);
        }
        return getInstance();
    }

    public static synchronized DmmOlgIdEmulatorAuthAgent getInstance() {
        return sInstance;
    }

    private Context mContext;

    /** private */
    private DmmOlgIdEmulatorAuthAgent(final Context context) {
        super();
        mContext = context;
    }

    @Override
    public void startLoginActivity(final Activity activity) {
        // no operation.
    }

    @Override
    public void startRegisterActivity(final Activity activity) {
        // no operation.
    }

    @Override
    public boolean isLoggedIn() {
        return !StringUtils.isEmpty(getSecureId());
    }

    @Override
    public void logout() {
        synchronized (this){
            // Both writes happen under the instance lock, so two logouts on this instance cannot
            // interleave them. Empty strings are stored rather than the keys removed; isLoggedIn
            // treats "" as logged out.
            saveSecureId("");
            saveUniqueId("");
        }

        // コンテキストに残っているかもしれない情報に対してもClearをしておく
        DmmAuthData.clearInstance();
        DmmOlgIdCookieUtilHelper.resetCookieForLogout(mContext);
        DmmApiAuthToken.clearInstance();
    }

    @Override
    public boolean isPublishedIntSession() {
        // EmulatorではAPIを実行しないため常にtrue
        return true;
    }

    @Override
    public void publishIntSession(ApiCallBack apiCallBack) {
        // APIを実行しない
        sendEmptySuccess(apiCallBack);
    }

    @Override
    public void updateAccessToken(ApiCallBack apiCallBack) {
        // APIを実行しない
        sendEmptySuccess(apiCallBack);
    }

    @Override
    public void extendAccessToken(ApiCallBack apiCallBack) {
        // APIを実行しない
        sendEmptySuccess(apiCallBack);
    }

    @Override
    public boolean isAccessTokenExpired() {
        // EmulatorではAPIを実行しないため常にfalse
        return false;
    }

    @Override
    public boolean isAbleUpdateAccessToken() {
        // APIを実行しないため常にfalse
        return false;
    }

    @Override
    public Date getAccessTokenExpirationDate() {
        if (isLoggedIn()) {
            // ログインしていれば有効期限を返す
            // ただし、期限31日のダミー
            return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(31));
        }
        return null;
    }

    @Override
    public void refreshUserHash() {
        // Emulatorでは使わない処理
    }

    @Override
    public void clearUserHash() {
        // Emulatorでは使わない処理
    }

    @Override
    public String getAccessToken() {
        // Emulatorでは使わない処理
        return null;
    }

    @Override
    public String getUniqueId() {
        // Returns null if no id was ever saved, and "" after logout.
        return getSharedPreference().getString(Preference.Key.UNIQUE_ID, null);
    }

    @Override
    public String getSecureId() {
        // ログイン状態の判定に使う
        return getSharedPreference().getString(Preference.Key.SECURE_ID, null);
    }

    @Override
    public String getUserId() {
        // Emulatorでは使わない処理
        return "";
    }

    @Override
    public String getUserHash() {
        // Emulatorでは使わない処理
        return "";
    }

    private void sendEmptySuccess(final ApiCallBack apiCallBack) {
        // The callback runs synchronously on the calling thread; a null callback is skipped.
        if (apiCallBack != null){
            // 空のApiResultを返す
            apiCallBack.onSuccess(new ApiResult());
        }
    }

    public void saveUniqueId(final String uniqueId) {
        // commit() writes synchronously, so getUniqueId sees the new value immediately.
        getSharedPreference().edit()
                .putString(Preference.Key.UNIQUE_ID, uniqueId)
                .commit();
    }

    public void saveSecureId(final String secureId) {
        // Writing a non-empty secure id here is what makes isLoggedIn return true.
        getSharedPreference().edit()
                .putString(Preference.Key.SECURE_ID, secureId)
                .commit();
    }

    private SharedPreferences getSharedPreference() {
        // The preferences are looked up on each call from the context given to createInstance.
        return mContext.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
    }

    /**
     * The file name is derived from this class's name, and each id has its own key within that
     * file.
     */
    private interface Preference {
        String NAME = DmmOlgIdEmulatorAuthAgent.class.getName() + ".pref";
        interface Key {
            String UNIQUE_ID = "emulator_unique_id";
            String SECURE_ID = "emulator_secure_id";
        }
    }

}

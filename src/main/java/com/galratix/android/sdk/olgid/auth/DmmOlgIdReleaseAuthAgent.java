/*
 * Implements the auth agent on top of a DOAAgent, which holds the access token, its expiration and
 * the user, unique and secure ids. Login and registration both open DmmOlgIdAuthFragmentActivity
 * for a result. Session publishing and token update or extension are handed to the DOAAgent along
 * with the caller's callback. Being logged in means having a non-empty access token. A hash of the
 * user id is kept separately in private shared preferences; it is refreshed or cleared on request
 * and cleared on logout.
 */
package com.galratix.android.sdk.olgid.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;
import com.galratix.android.util.Util;
import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.common.Environment;
import com.galratix.doa.util.StringUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class DmmOlgIdReleaseAuthAgent implements DmmOlgIdAuthAgent {

    private static final String AUTHENTICATION_PREFERENCE_NAME = DmmOlgIdAuthAgent.class.getName() + ".Preferences";
    private static final String PREFERENCE_KEY_NAME_USER_HASH  = "user_hash";

    /**
     * Created on the first getInstance call; the arguments of any later call are ignored.
     */
    private static DmmOlgIdReleaseAuthAgent sInstance;

    /**
     * Synchronized so that two threads calling at once still create only one instance; the first
     * context passed is kept in the static instance.
     */
    static synchronized DmmOlgIdReleaseAuthAgent getInstance(final Context context, final String appId, final String appSecret, final String appKey, final Environment doaEnv) {
        if (null == sInstance) {
            sInstance = new DmmOlgIdReleaseAuthAgent(context, appId, appSecret, appKey, doaEnv);
        }
        return sInstance;
    }

    // End of static methods.

    private Context   mContext;
    private DOAAgent  mDoaAgent;

    private DmmOlgIdReleaseAuthAgent(final Context context, final String appId, final String appSecret, final String appKey, final Environment doaEnv) {
        super();
        mContext = context;
        mDoaAgent = DOAAgent.getInstance(context, appId, appSecret, appKey, doaEnv);
    }

    private void startAuthFragmentActivity(final Activity activity, final int fragmentType) {
        final Intent intent = new Intent(activity, DmmOlgIdAuthFragmentActivity.class);
        intent.putExtra(DmmOlgIdAuthFragmentActivity.FRAGMENT_TYPE, fragmentType);
        // Login and registration share one request code, so the caller's onActivityResult gets
        // both under it; only the fragment type extra tells the two apart.
        activity.startActivityForResult(intent, DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY);
    }

    @Override
    public void startLoginActivity(final Activity activity) {
        startAuthFragmentActivity(activity, DmmOlgIdAuthFragmentActivity.FRAGMENT_TYPE_LOGIN);
    }

    @Override
    public void startRegisterActivity(final Activity activity) {
        startAuthFragmentActivity(activity, DmmOlgIdAuthFragmentActivity.FRAGMENT_TYPE_REGISTER);
    }

    @Override
    public boolean isLoggedIn() {
        // getAccessToken turns an empty token into null, so both "" and null count as logged out.
        return !StringUtils.isEmpty(getAccessToken());
    }

    @Override
    public void logout() {
        // Ends the DOA session first, then drops the cached auth data, the logout cookies, the API
        // token instance and the stored user hash.
        mDoaAgent.logout();

        DmmAuthData.clearInstance();
        DmmOlgIdCookieUtilHelper.resetCookieForLogout(mContext);
        DmmApiAuthToken.clearInstance();
        clearUserHash();
    }

    @Override
    public boolean isPublishedIntSession() {
        return !StringUtils.isEmpty(getUniqueId()) && !StringUtils.isEmpty(getSecureId());
    }

    @Override
    public void publishIntSession(final ApiCallBack apiCallBack) {
        mDoaAgent.publishDmmSessionId(apiCallBack, getAccessToken());
    }

    @Override
    public void updateAccessToken(final ApiCallBack apiCallBack) {
        mDoaAgent.updateAccessToken(apiCallBack, null);
    }

    @Override
    public void extendAccessToken(final ApiCallBack apiCallBack) {
        // When not logged in, nothing is sent and the callback is never called.
        if (isLoggedIn()) {
            mDoaAgent.extendAccessTokenExpiration(apiCallBack);
        }
    }

    @Override
    public boolean isAccessTokenExpired() {
        // The expiration is a string of epoch seconds; for example, now = 1,700,000,100 s against
        // "1700000000" gives expired. An empty token short-circuits before the value is parsed.
        return StringUtils.isEmpty(mDoaAgent.getAccessToken()) || (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) > Long.parseLong(mDoaAgent.getAccessTokenExpiration()));
    }

    @Override
    public boolean isAbleUpdateAccessToken() {
        boolean isAbleUpdate = false;

        // True when a token exists and it expires within the next hour, or has already expired.
        // For example, an expiration of 1,700,003,000 s becomes 1,700,003,000,000 ms; now
        // 1,700,000,000,000 ms plus 3,600,000 ms gives 1,700,003,600,000 ms, which is later, so an
        // update is allowed.
        if (StringUtils.isEmpty(mDoaAgent.getAccessToken()) == false) {
            final long expirationMilliSeconds = Long.parseLong(mDoaAgent.getAccessTokenExpiration()) * 1000L;
            final long leadtimeMilliSeconds = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
            final Date leadtimeDate = new Date(leadtimeMilliSeconds);
            final Date expirationDate = new Date(expirationMilliSeconds);
            isAbleUpdate = (leadtimeDate.compareTo(expirationDate) > 0);
        }

        return isAbleUpdate;
    }

    @Override
    public Date getAccessTokenExpirationDate() {
        Date expirationDate = null;
        if (isLoggedIn()) {
            // The stored value is in epoch seconds and is converted to milliseconds for Date; null
            // is returned when not logged in.
            final long expirationMilliSeconds = Long.valueOf(mDoaAgent.getAccessTokenExpiration());
            expirationDate = new Date(TimeUnit.SECONDS.toMillis(expirationMilliSeconds));
        }
        return expirationDate;
    }

    @Override
    public String getAccessToken() {
        // Normalises an empty token to null, so callers only have to test for null.
        return !StringUtils.isEmpty(mDoaAgent.getAccessToken()) ? mDoaAgent.getAccessToken() : null;
    }

    @Override
    public String getUniqueId() {
        return mDoaAgent.getUniqueId();
    }

    @Override
    public String getSecureId() {
        return mDoaAgent.getSecureId();
    }

    @Override
    public void refreshUserHash() {
        final String userId = mDoaAgent.getUserId();
        if (StringUtils.isEmpty(userId)) {
            // With no user id, the stored hash is set to "" rather than removed, matching the
            // default that getUserHash returns.
            saveUserHash("");
        } else {
            saveUserHash(Util.createUserHash(userId));
        }
    }

    @Override
    public void clearUserHash() {
        saveUserHash("");
    }

    private void saveUserHash(final String userHash) {
        // commit() writes synchronously, so a getUserHash call made right after sees the new
        // value.
        mContext.getApplicationContext()
                .getSharedPreferences(AUTHENTICATION_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFERENCE_KEY_NAME_USER_HASH, userHash)
                .commit();
    }

    @Override
    public String getUserId() {
        return mDoaAgent.getUserId();
    }

    @Override
    public String getUserHash() {
        // Returns "" when no hash has been stored yet.
        return mContext.getApplicationContext()
                .getSharedPreferences(AUTHENTICATION_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString(PREFERENCE_KEY_NAME_USER_HASH, "");
    }

}

/*
 * Declares the operations the SDK uses for login, logout, session publishing, access-token
 * handling and user identifiers. The nested Creator picks one implementation from two flags. Only
 * the agent built when neither flag is set receives the app id, secret, key and environment.
 */
package com.galratix.android.sdk.olgid.auth;

import android.app.Activity;
import android.content.Context;

import com.galratix.android.sdk.olgid.auth.emulator.DmmOlgIdEmulatorAuthAgent;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.common.Environment;

import java.util.Date;

public interface DmmOlgIdAuthAgent {

    public void startLoginActivity(Activity activity);

    public void startRegisterActivity(Activity activity);

    public boolean isLoggedIn();

    public void logout();

    public boolean isPublishedIntSession();

    public void publishIntSession(ApiCallBack apiCallBack);

    public void updateAccessToken(ApiCallBack apiCallBack);

    public void extendAccessToken(ApiCallBack apiCallBack);

    public boolean isAccessTokenExpired();

    public boolean isAbleUpdateAccessToken();

    public Date getAccessTokenExpirationDate();

    public void refreshUserHash();

    public void clearUserHash();

    public String getAccessToken();

    public String getUniqueId();

    public String getSecureId();

    public String getUserId();

    public String getUserHash();

    public class Creator {
        /**
         * The sandbox flag is checked before the emulator flag, so with both set the sandbox agent
         * is returned. The release and emulator agents keep the first instance created, so later
         * calls with other arguments get that same object.
         */
        public static DmmOlgIdAuthAgent createInstance(final Context context, final String appId, final String appSecret, final String appKey, final Environment doaEnv, final boolean isSandboxApi, final boolean isEmulator) {
            if (isSandboxApi) {
                return DmmOlgIdSandboxAuthAgent.getInstance(context);
            } else if (isEmulator) {
                return DmmOlgIdEmulatorAuthAgent.createInstance(context);
            }
            return DmmOlgIdReleaseAuthAgent.getInstance(context, appId, appSecret, appKey, doaEnv);
        }
    }

}

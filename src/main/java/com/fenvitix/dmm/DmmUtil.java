/*
 * Reads the DMM plugin settings from INTLConfig once, when the class is initialized, and keeps
 * them in static fields. initialize passes those values to DmmOlgId.initializeSDK and then queues
 * the configure task. The remaining helpers wrap the DmmOlgId singleton and retrieve its auth
 * agent. DmmTaskManager uses the validate-code URL and the auth agent from here.
 */
package com.fenvitix.dmm;

import android.app.Activity;
import android.app.Application;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.lang.reflect.Field;

public class DmmUtil {

    public static final String DMM_PLUGIN = "INTLDmm";
    public static final String DMM_VERSION = "3.1.0";
    public static final int DMM_CHANNEL_ID = 30;
    public static final String DMM_CHANNEL = "Dmm";

    private static final String DMM_REDIRECT_URL_CONFIG_KEY = "DMM_REDIRECT_URL";

    private static final String DMM_GET_VALIDATE_CODE_PATH_CONFIG_KEY =
            "DMM_GET_VALIDATE_CODE_PATH";

    public static final String INTL_URL_CONFIG_KEY = "INTL_URL";
    public static final String INTL_GAME_ID_CONFIG_KEY = "GAME_ID";

    private static final String DMM_DEVELOP_MODE_SANDBOX = "sandbox";
    private static final String DMM_DEVELOP_MODE_CONFIG_KEY = "DMM_DEVELOP_MODE";
    private static final String DMM_APP_ID_CONFIG_KEY = "DMM_APP_ID";
    private static final String DMM_CONSUMER_KEY_CONFIG_KEY = "DMM_CONSUMER_KEY";
    private static final String DMM_CONSUMER_SECRET_CONFIG_KEY = "DMM_CONSUMER_SECRET";
    private static final String DMM_AUTHENTICATION_CLIENT_ID_CONFIG_KEY =
            "DMM_AUTHENTICATION_CLIENT_ID";
    private static final String DMM_AUTHENTICATION_CLIENT_SECRET_CONFIG_KEY =
            "DMM_AUTHENTICATION_CLIENT_SECRET";

    /**
     * When the key is absent the mode defaults to "sandbox", which also clears the authentication
     * client credentials in the static block below.
     */
    private static final String mDevelopMode =
            INTLConfig.getConfig(DMM_DEVELOP_MODE_CONFIG_KEY, "sandbox").trim();

    private static final String mAppId =
            INTLConfig.getConfig(DMM_APP_ID_CONFIG_KEY, "").trim();

    private static final String mConsumerKey =
            INTLConfig.getConfig(DMM_CONSUMER_KEY_CONFIG_KEY, "").trim();

    private static final String mConsumerSecret =
            INTLConfig.getConfig(DMM_CONSUMER_SECRET_CONFIG_KEY, "").trim();

    private static String mAuthenticationClientId;
    private static String mAuthenticationClientSecret;

    static final String mGetValidateCodePath;

    static final String mRedirectUrl;

    static {
        // The authentication client id and secret are read only outside sandbox mode; in sandbox
        // both are empty strings.
        if (!DMM_DEVELOP_MODE_SANDBOX.equals(mDevelopMode)) {
            mAuthenticationClientId =
                    INTLConfig.getConfig(DMM_AUTHENTICATION_CLIENT_ID_CONFIG_KEY, "").trim();
            mAuthenticationClientSecret =
                    INTLConfig.getConfig(DMM_AUTHENTICATION_CLIENT_SECRET_CONFIG_KEY,
                            "").trim();
        } else {
            mAuthenticationClientId = "";
            mAuthenticationClientSecret = "";
        }

        // A non-empty path is prefixed with INTL_URL and given the game and channel query, e.g.
        // URL "U", path "/p", game id "7" gives "U/p?gameid=7&channelid=30"; an empty path stays
        // empty.
        String path = INTLConfig.getConfig(DMM_GET_VALIDATE_CODE_PATH_CONFIG_KEY, "").trim();
        String gameId = INTLConfig.getConfig(INTL_GAME_ID_CONFIG_KEY, "");
        if (EmptyUtils.isNonEmpty(path)) {
            String intlUrl = INTLConfig.getConfig(INTL_URL_CONFIG_KEY, "");
            path = intlUrl + path;
            path += "?gameid=%1$s&channelid=%2$s";
            try {
                // If the configured text contains its own format specifiers and String.format
                // throws, the unformatted path with the placeholders is kept.
                path = String.format(path, gameId, DMM_CHANNEL_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mGetValidateCodePath = path;

        String redirectUrl = INTLConfig.getConfig(DMM_REDIRECT_URL_CONFIG_KEY, "");
        // "NONE" or an empty value both produce a null redirect URL for the SDK.
        if ("NONE".equals(redirectUrl) || EmptyUtils.isEmpty(redirectUrl)) {
            mRedirectUrl = null;
        } else {
            mRedirectUrl = redirectUrl;
        }

    }

    /**
     * Requires INTLSDK to have an activity; without one it only logs a warning, and neither SDK
     * initialization nor the configure task happens.
     */
    public static void initialize(String channelName) {
        //dmm sdk initialize
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            Application application = activity.getApplication();
            INTLLog.i("DMM plugin initialize params\n" +
                    "appID: " + mAppId +
                    ", consumer key: " + mConsumerKey +
                    ", authentication client id: " + mAuthenticationClientId +
                    ", developmode: " + mDevelopMode +
                    ", redirect url: " + mRedirectUrl +
                    ", mGetValidateCodePath:" + mGetValidateCodePath);
            DmmOlgId.initializeSDK(application, mAppId, mConsumerKey, mConsumerSecret, mAuthenticationClientId, mAuthenticationClientSecret, mRedirectUrl, null, mDevelopMode);
            IT.reportPlugin(DMM_PLUGIN, "1.16.02.001",
                    DMM_CHANNEL, DMM_VERSION, channelName);
            // Queued after initializeSDK, so the configure task runs against an initialized SDK.
            DmmTaskManager.getInstance().dispatchDmmConfigTask();
        } else {
            INTLLog.w("[ " + channelName + "] must execute INTLSDK.initialize() first !!!");
        }
    }

    public static boolean isSanbox() {
        // Compares against the trimmed configured mode, so only an exact lowercase "sandbox"
        // counts.
        return mDevelopMode.equals(DMM_DEVELOP_MODE_SANDBOX);
    }

    public static boolean isLoggedIn() {
        return DmmOlgId.getInstance().isLoggedIn();
    }

    public static boolean isAccessTokenExpired() {
        return DmmOlgId.getInstance().isAccessTokenExpired();
    }

    public static long getAccessTokenExpiredMillis() {
        return DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime();
    }

    public static void logout() {
        DmmOlgId.getInstance().logout();
    }

    /**
     * Reads the SDK implementation's private mAuthAgent field by reflection; any failure is
     * printed and the method falls through to creating an agent.
     */
    public static DmmOlgIdAuthAgent getDmmOlgIdAuthAgent() {
        DmmOlgIdAuthAgent authAgent = null;
        try {
            Class clazz = Class.forName("com.galratix.android.sdk.olgid.DmmOlgIdImpl");
            Field field = clazz.getDeclaredField("mAuthAgent");
            field.setAccessible(true);
            authAgent = ((DmmOlgIdAuthAgent) field.get(DmmOlgId.getInstance()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fallback agent is built from the same configured redirect URL, client credentials
        // and sandbox flag, and the result is null if there is no activity either.
        if (authAgent == null) {
            Activity activity = INTLSDK.getActivity();
            if (activity != null) {
                authAgent = DmmOlgIdAuthAgent.Creator.createInstance(activity.getApplicationContext(), mRedirectUrl,
                        mAuthenticationClientId, mAuthenticationClientSecret, null, DmmUtil.isSanbox(),
                        false);
            }
        }
        return authAgent;
    }

}

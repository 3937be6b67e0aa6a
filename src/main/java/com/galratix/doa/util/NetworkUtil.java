/*
 * Sorts the device's active connection into three status strings, and prepends app and device
 * details to a WebView's user agent. getNetworkStatus is the single source for isWifi, is3g and
 * isOnline, and each of them queries the ConnectivityManager again on every call.
 * overrideUserAgent reads the package info and build details, then prepends them to the WebView's
 * current user agent string.
 */
package com.galratix.doa.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

public final class NetworkUtil {
    
    private static final String TAG = "NetworkUtil";

    private static final String SP = " ";
    
    private static final String NETWORK_REACHABLE_3G = "NetworkReachable3G";
    private static final String NETWORK_REACHABLE_WIFI = "NetworkReachableWiFi";
    private static final String NETWORK_REACHABLE_NON = "NetworkReachableNon";
    
    /**
     * Placeholder for any user agent field that could not be read.
     */
    private static final String UNKNOWN = "不明";

    /** コンストラクタ. */
    private NetworkUtil() {
        // Throwing here keeps the class from being instantiated, even through reflection.
        throw new UnsupportedOperationException();
    }

    public static boolean isWifi(final Context context) {
        if (NETWORK_REACHABLE_WIFI.equals(getNetworkStatus(context))) {
            return true;
        }
        return false;
    }
    
    public static boolean is3g(final Context context) {
        if (NETWORK_REACHABLE_3G.equals(getNetworkStatus(context))) {
            return true;
        }
        return false;
    }
    
    public static String getNetworkStatus(final Context context) {
        
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        
        // A missing active network and a disconnected one both map to the none status.
        if(networkInfo == null){
            return NetworkUtil.NETWORK_REACHABLE_NON;
        }
        if (!networkInfo.isConnected()) {
            return NetworkUtil.NETWORK_REACHABLE_NON;
        }
        // Mobile and WiMAX count as 3G. Ethernet, Bluetooth and Wi-Fi count as Wi-Fi, so isWifi is
        // also true on wired or Bluetooth links. Every other type falls to none.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkUtil.NETWORK_REACHABLE_3G;
            case ConnectivityManager.TYPE_WIMAX:
                return NetworkUtil.NETWORK_REACHABLE_3G;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkUtil.NETWORK_REACHABLE_WIFI;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return NetworkUtil.NETWORK_REACHABLE_WIFI;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkUtil.NETWORK_REACHABLE_WIFI;
            default:
                return NetworkUtil.NETWORK_REACHABLE_NON;
        }
    }

    public static boolean isOnline(final Context context) {
        final String status = getNetworkStatus(context);
        // Any status other than none, whether 3G or Wi-Fi, counts as online.
        return !NetworkUtil.NETWORK_REACHABLE_NON.equals(status);
    }
    
    /**
     * アプリ名・バージョン・端末情報を追加したユーザエージェント文字列をWebViewにセットする。
     * <pre>
     * customUA := appname + " " + appversion + " " +ANDROID + (OS + " " + LOCALEINFO + " " + MODEL) + " " + USERAGENT
     * </pre>
     */
    public static WebView overrideUserAgent(final WebView webview, final Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo;
        // All five fields start as the placeholder. os, locale and model are assigned inside the
        // try after getPackageInfo, so a NameNotFoundException leaves every field as the
        // placeholder.
        String appname = UNKNOWN;
        String appversion = UNKNOWN;
        String os = UNKNOWN;
        String locale = UNKNOWN;
        String model = UNKNOWN;

        try {
            pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            appversion = pInfo.versionName;
            appname = getAppNameFromPackage(pInfo);
            os = Build.VERSION.RELEASE;
            locale = Locale.getDefault().toString();
            model = Build.MODEL;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        WebSettings setting = webview.getSettings();

        // UserAgent作成
        String ua = setting.getUserAgentString();
        // Built on the current user agent string, so calling this twice on the same WebView stacks
        // two prefixes.
        StringBuilder sb = new StringBuilder();
        sb.append(appname);
        sb.append(SP);
        sb.append(appversion);
        sb.append(SP);
        // Example: app foo, version 1.2, release 9, locale en_US and model X1 give "foo 1.2
        // (ANDROID; 9; en_US; X1)" followed by the original string.
        sb.append(String.format("(ANDROID; %s; %s; %s)", os, locale, model));
        sb.append(SP);
        sb.append(ua);
        String userAgent = sb.toString();
        setting.setUserAgentString(userAgent);
        
        Log.d(TAG, "override User-Agent:" + userAgent);
        // Returns the same WebView so the call can be chained.
        return webview;
    }
    
    /**
     * パッケージ名から先頭の"com.galratix."と"app."を除いたアプリ名を取得する。
     */
    private static String getAppNameFromPackage(final PackageInfo appPackageInfo){
        String packageName = appPackageInfo.packageName;
        final String prefix = "com.galratix.";
        final String prefix2 = "app.";
        // replace removes every occurrence, not only the leading one. For example,
        // "com.galratix.app.foo" becomes "foo".
        if(packageName.startsWith(prefix)){
            packageName = packageName.replace(prefix, "");
        }
        // Tested against the already shortened name, so app. is removed when it follows the first
        // prefix or starts the package name.
        if(packageName.startsWith(prefix2)){
            packageName = packageName.replace(prefix2, "");
        }
        return packageName;
    }
}

package com.fenvitix.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.foundation.Singleton;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the international SDK's entry point, an outside SDK that is not rebuilt here. It
 * does the host's part: it holds the game activity, follows that activity's lifecycle and hands
 * every event, and those the game passes on, to the registered lifecycle observers; it loads a
 * channel's sign-in plug-in and lifecycle observer by class name on the channel's first use and
 * routes the engine's sign-in calls to it, remembering the channel last logged in across starts; it
 * starts the accelerator's network monitor.
 */
public class INTLSDK {
    private static final String TAG = "INTLSDK";
    private static final String AUTH_PLUGIN = "com.fenvitix.auth.%sAuth";
    private static final String LIFECYCLE_OBSERVER = "com.fenvitix.%sLifeCycleObserver";
    private static final String NETWORK_MONITOR = "com.fenvitix.pgna.network.AcceleratorNetworkMonitor";
    public static final int METHOD_LOGIN = 101;
    public static final int METHOD_AUTO_LOGIN = 103;
    public static final int METHOD_LOGOUT = 107;
    private static final String PREFERENCES = "INTLSDK";
    private static final String LAST_CHANNEL = "last_login_channel";
    private static Activity sActivity;
    private static final List<ILifeCycle> sObservers = new CopyOnWriteArrayList<>();
    private static final Map<String, Object> sAuthPlugins = new ConcurrentHashMap<>();

    public static void initialize(Activity activity) {
        sActivity = activity;
        Log.i(TAG, "initialize with " + activity.getClass().getName());
        activity.getApplication().unregisterActivityLifecycleCallbacks(LIFECYCLE);
        activity.getApplication().registerActivityLifecycleCallbacks(LIFECYCLE);
        for (ILifeCycle o : sObservers) o.onCreate(null);
        try {
            Object monitor = Singleton.getSingleton(Class.forName(NETWORK_MONITOR));
            monitor.getClass().getMethod("registerNetworkChangeObserver").invoke(monitor);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "accelerator network monitor not started: " + e);
        }
    }

    /** The engine's sign-in calls, routed to the channel's plug-in. */
    public static class Auth {
        public static String login(String channel) {
            preferences().edit().putString(LAST_CHANNEL, channel).apply();
            INTLBaseParams params = params(METHOD_LOGIN);
            ((AuthInterface) plugin(channel)).login(params, "");
            return params.seq_id_;
        }

        /** Signs in again with the channel last logged in, in this start or an earlier one. */
        public static String autoLogin() {
            String channel = preferences().getString(LAST_CHANNEL, null);
            if (channel == null) {
                Log.w(TAG, "autoLogin: no channel has been used");
                return null;
            }
            INTLBaseParams params = params(METHOD_AUTO_LOGIN);
            ((AutoLoginInterface) plugin(channel)).autoLogin(params, "");
            return params.seq_id_;
        }

        public static String logout(String channel) {
            INTLBaseParams params = params(METHOD_LOGOUT);
            ((AuthInterface) plugin(channel)).logout(params);
            return params.seq_id_;
        }

        private static SharedPreferences preferences() {
            return sActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }

        private static INTLBaseParams params(int methodId) {
            return new INTLBaseParams(methodId, UUID.randomUUID().toString());
        }
    }

    private static synchronized Object plugin(String channel) {
        Object plugin = sAuthPlugins.get(channel);
        if (plugin == null) {
            try {
                plugin = Class.forName(String.format(AUTH_PLUGIN, channel)).getConstructor(String.class).newInstance(channel);
                sAuthPlugins.put(channel, plugin);
                addLifeCycleObserver((ILifeCycle) Class.forName(String.format(LIFECYCLE_OBSERVER, channel)).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no sign-in plug-in for channel " + channel, e);
            }
        }
        return plugin;
    }

    private static final Application.ActivityLifecycleCallbacks LIFECYCLE = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity a) {
            if (a == sActivity) for (ILifeCycle o : sObservers) o.onStart();
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (a == sActivity) for (ILifeCycle o : sObservers) o.onResume();
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == sActivity) for (ILifeCycle o : sObservers) o.onPause();
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a == sActivity) for (ILifeCycle o : sObservers) o.onStop();
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            if (a == sActivity) for (ILifeCycle o : sObservers) o.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == sActivity) for (ILifeCycle o : sObservers) o.onDestroy();
        }
    };

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addLifeCycleObserver(ILifeCycle observer) {
        sObservers.add(observer);
    }

    public static void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
        for (ILifeCycle o : sObservers) o.onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + "," + resultCode);
        for (ILifeCycle o : sObservers) o.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode);
        for (ILifeCycle o : sObservers) o.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

package com.fenvitix.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenvitix.core.interfaces.ILifeCycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the international SDK's entry point, an outside SDK that is not rebuilt here. It
 * does the host's part: it holds the game activity, follows that activity's lifecycle and hands
 * every event, and those the game passes on, to the registered lifecycle observers.
 */
public class INTLSDK {
    private static final String TAG = "INTLSDK";
    private static Activity sActivity;
    private static final List<ILifeCycle> sObservers = new CopyOnWriteArrayList<>();

    public static void initialize(Activity activity) {
        sActivity = activity;
        Log.i(TAG, "initialize with " + activity.getClass().getName());
        activity.getApplication().unregisterActivityLifecycleCallbacks(LIFECYCLE);
        activity.getApplication().registerActivityLifecycleCallbacks(LIFECYCLE);
        for (ILifeCycle o : sObservers) o.onCreate(null);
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

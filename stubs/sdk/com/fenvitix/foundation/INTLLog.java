package com.fenvitix.foundation;

import android.util.Log;

/**
 * Stand-in for the international SDK's log (outside SDK, not rebuilt).
 */
public class INTLLog {
    private static final String TAG = "INTL";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}

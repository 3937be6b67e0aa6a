package com.fenvitix.tools;

import android.util.Log;

import com.fenvitix.api.INTLResult;

/**
 * Stand-in for the international SDK's plug-in bridge (outside SDK, not rebuilt): it hands every
 * plug-in result to the listener the game registered, and logs it, as it does the plug-in
 * reports.
 */
public class IT {
    private static final String TAG = "INTL";

    public interface PluginRetListener {
        void onPluginRet(int key, INTLResult result, String seqId);
    }

    private static volatile PluginRetListener sListener;

    public static void setPluginRetListener(PluginRetListener listener) {
        sListener = listener;
    }

    public static void onPluginRetCallback(int key, INTLResult result, String seqId) {
        Log.i(TAG, "[" + seqId + "] plugin result " + key + ": " + result);
        PluginRetListener listener = sListener;
        if (listener != null) {
            listener.onPluginRet(key, result, seqId);
        }
    }

    public static void reportPlugin(String plugin, String sdkVersion, String channel, String pluginVersion, String channelName) {
        Log.i(TAG, "plugin " + plugin + " " + pluginVersion + " (SDK " + sdkVersion + ") for " + channel + " as " + channelName);
    }
}

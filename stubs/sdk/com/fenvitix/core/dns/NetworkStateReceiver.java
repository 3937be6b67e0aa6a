package com.fenvitix.core.dns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvitix.api.INTLSDK;

/**
 * Stand-in for the international SDK's connectivity receiver (outside SDK, not rebuilt): it tells
 * the listener the type of the active network each time connectivity changes.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static NetworkStateInterface sListener;

    @SuppressWarnings("deprecation")
    public static void SetNetworkStateInterface(NetworkStateInterface listener) {
        sListener = listener;
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            activity.getApplicationContext().registerReceiver(new NetworkStateReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        NetworkType type = NetworkType.NETWORK_UNKNOWN;
        if (info != null && info.isConnected()) {
            type = info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.NETWORK_WIFI : NetworkType.NETWORK_MOBILE;
        }
        if (sListener != null) {
            sListener.OnRecvNetworkStateChanged(type);
        }
    }
}

/*
 * Tracks which cellular and Wi-Fi networks are usable and reports each change to
 * AcceleratorPlugin.onNetworkTypeChangeCallback as a type and state pair. On API 21 and above,
 * registerNetworkChangeObserver files one internet-capable network request per transport, whose
 * callbacks call setCellularNetwork or setWifiNetwork; the stored Network objects are the ones
 * AcceleratorBindSocketToNetwork binds sockets to. Below API 21 it registers with
 * NetworkStateReceiver instead and maps the reported NetworkType in OnRecvNetworkStateChanged
 * without storing any Network.
 */
package com.fenvitix.pgna.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.core.dns.NetworkStateInterface;
import com.fenvitix.core.dns.NetworkStateReceiver;
import com.fenvitix.core.dns.NetworkType;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.pgna.AcceleratorPlugin;

/**
 * AcceleratorBindSocketToNetwork reads the networks from the instance returned by
 * Singleton.getSingleton for this class.
 */
public class AcceleratorNetworkMonitor implements NetworkStateInterface {
    public static final int NetworkTypeBroken = -1;
    /**
     * These codes are the integers passed to AcceleratorPlugin.onNetworkTypeChangeCallback and
     * expected as the type argument of bindSocketToNetwork.
     */
    public static final int NetworkTypeCellular = 0;
    public static final int NetworkTypeWifi = 1;

    public static final int NetworkStateLost = 0;
    public static final int NetworkStateAvailable = 1;

    private AcceleratorCellularNetworkCallback cellularNetworkCallback = null;
    private Network cellularNetwork = null;
    private AcceleratorWifiNetworkCallback wifiNetworkCallback = null;

    private Network wifiNetwork = null;
    /**
     * Set once both requests are filed, so registerNetworkChangeObserver registers the callbacks
     * at most once per instance.
     */
    private boolean inited = false;

    /**
     * Null means the cellular network was lost. The field is updated before the plugin is
     * notified, so a getCellularNetwork call made from that callback sees the new value.
     */
    public void setCellularNetwork(Network network) {
        if (network != null) {
            INTLLog.i("[PGNA] setCellularNetwork cellular available");
            this.cellularNetwork = network;
            AcceleratorPlugin.onNetworkTypeChangeCallback(AcceleratorNetworkMonitor.NetworkTypeCellular, AcceleratorNetworkMonitor.NetworkStateAvailable);
        } else if (network == null) {
            INTLLog.i("[PGNA] setCellularNetwork cellular lost");
            this.cellularNetwork = null;
            AcceleratorPlugin.onNetworkTypeChangeCallback(AcceleratorNetworkMonitor.NetworkTypeCellular, AcceleratorNetworkMonitor.NetworkStateLost);
        }
    }

    public Network getCellularNetwork() {
        return this.cellularNetwork;
    }

    public void setWifiNetwork(Network network) {
        if (network != null) {
            INTLLog.i("[PGNA] setWifiNetwork wifi available");
            this.wifiNetwork = network;
            AcceleratorPlugin.onNetworkTypeChangeCallback(AcceleratorNetworkMonitor.NetworkTypeWifi, AcceleratorNetworkMonitor.NetworkStateAvailable);
        } else if (network == null) {
            INTLLog.i("[PGNA] setWifiNetwork wifi lost");
            this.wifiNetwork = null;
            AcceleratorPlugin.onNetworkTypeChangeCallback(AcceleratorNetworkMonitor.NetworkTypeWifi, AcceleratorNetworkMonitor.NetworkStateLost);
        }
    }

    public Network getWifiNetwork() {
        return this.wifiNetwork;
    }

    /**
     * requestNetwork asks the system to satisfy and keep a Wi-Fi network with internet capability
     * for this callback, which then receives onAvailable and onLost for it.
     */
    private void registerWifiObserver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wifiNetworkCallback = new AcceleratorWifiNetworkCallback(this);
            ConnectivityManager connectivityManager = (ConnectivityManager) INTLSDK.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            connectivityManager.requestNetwork(builder.build(), wifiNetworkCallback);
        }
    }

    /**
     * Cellular counterpart of registerWifiObserver, filed as a separate request so a cellular
     * Network can be reported even while Wi-Fi is also up.
     */
    private void registerCellularObserver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cellularNetworkCallback = new AcceleratorCellularNetworkCallback(this);
            ConnectivityManager connectivityManager = (ConnectivityManager) INTLSDK.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            connectivityManager.requestNetwork(builder.build(), cellularNetworkCallback);
        }
    }

    private void registerObserver() {
        INTLLog.i("[PGNA] ready to registerObserver");
        registerWifiObserver();
        registerCellularObserver();
        this.inited = true;
    }

    /**
     * Relies on the callback fields created by registerObserver, so it is meant to run after
     * registerNetworkChangeObserver has registered them.
     */
    public void unregisterObserver() {
        INTLLog.i("[PGNA] ready to unregisterObserver");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) INTLSDK.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(cellularNetworkCallback);
            connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
        }
    }

    public void registerNetworkChangeObserver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Repeated calls return here, so the same transport is not requested twice.
            if (this.inited) {
                return;
            }
            registerObserver();
        } else {
            NetworkStateReceiver.SetNetworkStateInterface(this);
        }
    }

    /**
     * Fallback mapping for older devices. For example NETWORK_3G reports (0, 1), cellular
     * available; NETWORK_UNKNOWN is treated as no connection and reports both types lost; any
     * other value is only logged. Wi-Fi available does not report cellular lost, so both can be
     * seen as available.
     */
    @Override
    public void OnRecvNetworkStateChanged(NetworkType type) {
        INTLLog.i("[PGNA] current network state is " + type.toString());
        if (type == NetworkType.NETWORK_WIFI) {
            AcceleratorPlugin.onNetworkTypeChangeCallback(NetworkTypeWifi, NetworkStateAvailable);
        } else if (type == NetworkType.NETWORK_2G || type == NetworkType.NETWORK_3G || type == NetworkType.NETWORK_4G || type == NetworkType.NETWORK_MOBILE) {
            AcceleratorPlugin.onNetworkTypeChangeCallback(NetworkTypeCellular, NetworkStateAvailable);
        } else if (type == NetworkType.NETWORK_UNKNOWN) {
            AcceleratorPlugin.onNetworkTypeChangeCallback(NetworkTypeCellular, NetworkStateLost);
            AcceleratorPlugin.onNetworkTypeChangeCallback(NetworkTypeWifi, NetworkStateLost);
        }
    }
}

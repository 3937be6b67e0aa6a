/*
 * Forwards system Wi-Fi network events to an AcceleratorNetworkMonitor: onAvailable stores the
 * reported Network, and onLost clears it by passing null, which the monitor reports to the plugin
 * as a Wi-Fi loss.
 */
package com.fenvitix.pgna.network;

import android.net.ConnectivityManager;
import android.net.Network;

public class AcceleratorWifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    private AcceleratorNetworkMonitor monitor = null;

    public AcceleratorWifiNetworkCallback(AcceleratorNetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        this.monitor.setWifiNetwork(network);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        this.monitor.setWifiNetwork(null);
    }
}

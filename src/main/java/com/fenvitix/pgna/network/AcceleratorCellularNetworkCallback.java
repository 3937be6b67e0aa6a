/*
 * Forwards system cellular network events to an AcceleratorNetworkMonitor: onAvailable stores the
 * reported Network, and onLost clears it by passing null, which the monitor reports to the plugin
 * as a cellular loss.
 */
package com.fenvitix.pgna.network;

import android.net.ConnectivityManager;
import android.net.Network;

public class AcceleratorCellularNetworkCallback extends ConnectivityManager.NetworkCallback {
    private AcceleratorNetworkMonitor monitor = null;

    public AcceleratorCellularNetworkCallback(AcceleratorNetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        this.monitor.setCellularNetwork(network);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        this.monitor.setCellularNetwork(null);
    }
}

/*
 * Binds a caller-supplied native socket descriptor to whichever cellular or Wi-Fi network the
 * AcceleratorNetworkMonitor singleton currently holds, returning 0 on success and 1 on any
 * failure. The int descriptor is wrapped with ParcelFileDescriptor.adoptFd so Network.bindSocket
 * can take it, then detached again so the caller keeps ownership. Binding is only tried on API 23
 * and above; below that, or when the requested network has not been reported, the method logs a
 * warning and returns the failure code.
 */
package com.fenvitix.pgna.network;

import android.net.Network;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.Singleton;

import java.io.FileDescriptor;
import java.io.IOException;

public class AcceleratorBindSocketToNetwork {
    public static final int NetworkBindSocketSuccess = 0;
    public static final int NetworkBindSocketFail = 1;

    /**
     * True below API 23, where bindSocketToNetwork cannot bind and always returns
     * NetworkBindSocketFail.
     */
    public boolean isApiLevelLessThan23() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * type is NetworkTypeCellular (0) or NetworkTypeWifi (1); any other value leaves network null
     * and the call fails. socketFd belongs to the caller and is never closed here.
     */
    public int bindSocketToNetwork(int type, int socketFd) {
        Network network = null;
        switch (type) {
            case AcceleratorNetworkMonitor.NetworkTypeCellular:
                network = Singleton.getSingleton(AcceleratorNetworkMonitor.class).getCellularNetwork();
                break;
            case AcceleratorNetworkMonitor.NetworkTypeWifi:
                network = Singleton.getSingleton(AcceleratorNetworkMonitor.class).getWifiNetwork();
                break;
        }
        if (network != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // adoptFd hands ownership of the descriptor to the wrapper, so each branch below
                // calls detachFd before leaving; closing the wrapper instead would close the
                // caller's socket.
                ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.adoptFd(socketFd);
                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    if (fileDescriptor != null) {
                        // rc records whether bindSocket threw, and is checked only after detachFd
                        // so the descriptor is released on both outcomes.
                        boolean rc = true;
                        try {
                            network.bindSocket(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            rc = false;
                            if (type == AcceleratorNetworkMonitor.NetworkTypeCellular) {
                                INTLLog.w("[PGNA] bindSocketToNetwork cellular fail reason is " + e.toString());
                            } else if (type == AcceleratorNetworkMonitor.NetworkTypeWifi) {
                                INTLLog.w("[PGNA] bindSocketToNetwork wifi fail reason is " + e.toString());
                            }
                        }
                        // Hand the fd back to the caller without closing it
                        parcelFileDescriptor.detachFd();
                        // A failed bind falls through to the shared failure return at the end.
                        if (rc) {
                            if (type == AcceleratorNetworkMonitor.NetworkTypeCellular) {
                                INTLLog.i("[PGNA] bindSocketToNetwork cellular success");
                            } else if (type == AcceleratorNetworkMonitor.NetworkTypeWifi) {
                                INTLLog.i("[PGNA] bindSocketToNetwork wifi success");
                            }
                            return NetworkBindSocketSuccess;
                        }
                    } else {
                        INTLLog.w("[PGNA] fileDescriptor == null");
                        // Released here as well, because this branch never reaches the detach
                        // above.
                        parcelFileDescriptor.detachFd();
                    }
                }
            } else {
                INTLLog.w("[PGNA] parcelFileDescriptor == null");
            }
        } else {
            if (type == AcceleratorNetworkMonitor.NetworkTypeCellular) {
                INTLLog.w("[PGNA] bindSocketToNetwork cellular network can't use");
            } else if (type == AcceleratorNetworkMonitor.NetworkTypeWifi) {
                INTLLog.w("[PGNA] bindSocketToNetwork wifi network can't use");
            }
        }
        // Reached after a thrown bind, a null descriptor, an API level below 23, or a missing
        // network.
        return NetworkBindSocketFail;
    }
}

/*
 * A Robolectric test that sets up MainActivity and passes a wifi Network to each registered
 * AcceleratorWifiNetworkCallback. It then checks the last entry in AcceleratorPlugin.sChanges.
 * Finally it binds a real socket's descriptor through AcceleratorBindSocketToNetwork and checks
 * that the wifi shadow counts one bound socket.
 */
package com.fenvitix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.fenvitix.pgna.AcceleratorPlugin;
import com.fenvitix.pgna.network.AcceleratorBindSocketToNetwork;
import com.fenvitix.pgna.network.AcceleratorWifiNetworkCallback;
import com.tencent.baiye.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.nio.channels.SocketChannel;

@RunWith(RobolectricTestRunner.class)
public class AcceleratorTest {
    @Test
    public void acceleratorFollowsWifiAndBindsSockets() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Robolectric.buildActivity(MainActivity.class).setup().get().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(7);
        // Only the accelerator's callbacks get onAvailable; any other callbacks the app registered
        // are left alone.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            if (callback instanceof AcceleratorWifiNetworkCallback)
                callback.onAvailable(wifi);
        int[] last = AcceleratorPlugin.sChanges.get(AcceleratorPlugin.sChanges.size() - 1);
        assertArrayEquals(new int[]{1, 1}, last);

        try (SocketChannel socket = SocketChannel.open()) {
            // fdVal is the channel's private descriptor field, read by reflection because
            // SocketChannel has no public getter for it.
            int fd = ReflectionHelpers.getField(socket, "fdVal");
            assertEquals(AcceleratorBindSocketToNetwork.NetworkBindSocketSuccess,
                    new AcceleratorBindSocketToNetwork().bindSocketToNetwork(1, fd));
            // The count on the wifi network's shadow shows that the bind reached that network.
            assertEquals(1, shadowOf(wifi).boundSocketCount());
        }
    }
}

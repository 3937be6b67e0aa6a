package com.fenvitix.pgna;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the network accelerator's bridge to its native side (outside SDK, not rebuilt): it
 * keeps and logs each network type change it is told of.
 */
public class AcceleratorPlugin {
    /** Each change as {type, state}. */
    public static final List<int[]> sChanges = new CopyOnWriteArrayList<>();

    public static void onNetworkTypeChangeCallback(int type, int state) {
        Log.i("PGNA", "network type " + type + " state " + state);
        sChanges.add(new int[]{type, state});
    }
}

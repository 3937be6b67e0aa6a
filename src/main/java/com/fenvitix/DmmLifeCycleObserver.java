/*
 * Forwards three Activity events (resume, destroy and activity result) to every handler in one
 * static registry; the other lifecycle callbacks do nothing. Because the registry is static, any
 * code can add handlers under an int key, and all observer instances share them. Each forwarding
 * loop walks the SparseArray by index, so handlers run in ascending key order, and null entries
 * are skipped.
 */
package com.fenvitix;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;

public class DmmLifeCycleObserver implements ILifeCycle {
    public static final int DMM_LOGIN_CALLBACK_KEY = 10;
    /**
     * This is shared, mutable and static, so entries outlive any one observer. onDestroy only
     * notifies the handlers and never removes them, so a handler stays registered until some other
     * code deletes its key.
     */
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<IActivityEventHandler>();

    @Override
    public void onCreate(Bundle saveInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Iterating with size() and valueAt(i) visits entries by ascending key. For example, keys
        // 10 and 3 are handled as 3, then 10.
        for (int i = 0; i < mActivityMessageQueue.size(); i++) {
            IActivityEventHandler handler = mActivityMessageQueue.valueAt(i);
            if (handler != null) {
                handler.onResume();
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < mActivityMessageQueue.size(); i++) {
            IActivityEventHandler handler = mActivityMessageQueue.valueAt(i);
            if (handler != null) {
                handler.onDestroy();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are passed through unfiltered, so each handler must check
        // for itself whether requestCode belongs to it.
        for (int i = 0; i < mActivityMessageQueue.size(); i++) {
            IActivityEventHandler handler = mActivityMessageQueue.valueAt(i);
            if (handler != null) {
                handler.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}

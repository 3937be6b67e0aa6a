package com.fenvitix.core.interfaces;

import android.content.Intent;

/**
 * Stand-in for the international SDK's activity event handler (outside SDK, not rebuilt).
 */
public interface IActivityEventHandler {
    void onResume();

    default void onDestroy() {
    }

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

package com.fenvitix.core.interfaces;

import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the international SDK's lifecycle observer interface: the SDK hands the game
 * activity's events to each registered observer.
 */
public interface ILifeCycle {
    void onCreate(Bundle saveInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onSaveInstanceState(Bundle outState);

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

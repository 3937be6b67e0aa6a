package com.tencent.baiye;

import android.app.Activity;
import android.content.Intent;

import com.fenvitix.api.INTLSDK;

/**
 * The game's bridge to the international SDK: MainActivity hands it its creation and the events
 * the SDK's plug-ins need.
 */
public class InternationalSdk
{
    /**
     * Called on the activity's creation. Each method passes its event to INTLSDK unchanged.
     */
    public static void MyCreate(Activity activity)
    {
        INTLSDK.initialize(activity);
    }

    public static void MyNewIntent(Intent intent)
    {
        INTLSDK.onNewIntent(intent);
    }

    public static void MyRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        INTLSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void MyActivityResult(int requestCode, int resultCode, Intent data)
    {
        INTLSDK.onActivityResult(requestCode, resultCode, data);
    }
}

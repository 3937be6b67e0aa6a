package com.tencent.baiye;

import com.fenvitix.api.INTLSDK;
import com.h3d.base.MainActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start on this machine (README): Robolectric stands in for the Android host and
 * creates, starts and resumes MainActivity, with the log printed to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity resumed: " + (MainActivityBase.Instance == activity)
                + ", msdk status " + activity.GetMsdkStatus()
                + ", international SDK holds it: " + (INTLSDK.getActivity() == activity));
    }
}

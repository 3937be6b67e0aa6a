/*
 * Checks what MainActivity's setup wires up under Robolectric: the static instance, the activity
 * the SDK holds, the installed crash handler, and the forwarding of lifecycle, intent, result and
 * permission events to INTLSDK observers. start() installs a recording default handler before
 * setup, so exceptions that CrashHandler passes on can be seen.
 */
package com.tencent.baiye;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.h3d.base.MainActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<Throwable> previousHandlerGot = new ArrayList<>();

    private ActivityController<MainActivity> start() {
        // This must come before setup: the crash test expects exceptions to reach this handler
        // after CrashHandler has taken its place.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousHandlerGot.add(e));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void gameStartCreatesStartsAndResumes() {
        MainActivity activity = start().get();
        assertSame(activity, MainActivityBase.Instance);
        assertEquals(2, activity.GetMsdkStatus());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(activity, INTLSDK.getActivity());
    }

    @Test
    public void crashOnAnotherThreadIsLoggedAndHandedOn() throws Exception {
        start();
        RuntimeException crash = new RuntimeException("boom");
        Thread thread = new Thread(() -> { throw crash; }, "worker");
        thread.start();
        // join returns only after the dying thread's uncaught handler has run, so the checks below
        // need no waiting.
        thread.join();
        assertEquals(1, previousHandlerGot.size());
        assertSame(crash, previousHandlerGot.get(0));
        boolean logged = false;
        // The crash must appear under tag h3d at ERROR level with the very same throwable.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("h3d"))
            logged |= item.type == Log.ERROR && item.throwable == crash;
        assertTrue(logged);
    }

    @Test
    public void eventsReachTheSdkObservers() {
        List<String> seen = new ArrayList<>();
        // Added before start so onCreate is seen; the unrecorded callbacks keep the expected list
        // to the forwarded events, in order.
        INTLSDK.addLifeCycleObserver(new ILifeCycle() {
            public void onCreate(Bundle b) { seen.add("create"); }
            public void onStart() { seen.add("start"); }
            public void onResume() { seen.add("resume"); }
            public void onPause() { }
            public void onStop() { }
            public void onSaveInstanceState(Bundle b) { }
            public void onDestroy() { }
            public void onNewIntent(Intent i) { seen.add("intent " + i.getAction()); }
            public void onActivityResult(int req, int res, Intent d) { seen.add("result " + req + "," + res); }
            public void onRequestPermissionsResult(int req, String[] p, int[] g) { seen.add("permissions " + req + "," + p[0]); }
        });
        ActivityController<MainActivity> controller = start();
        controller.newIntent(new Intent("game.OPEN"));
        MainActivity activity = controller.get();
        // -1 is Activity.RESULT_OK; the observer must receive the request and result codes
        // unchanged.
        activity.onActivityResult(7, -1, null);
        activity.onRequestPermissionsResult(9, new String[]{"p"}, new int[]{0});
        assertEquals(Arrays.asList("create", "start", "resume", "intent game.OPEN",
                "result 7,-1", "permissions 9,p"), seen);
    }
}

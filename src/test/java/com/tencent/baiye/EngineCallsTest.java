/*
 * Drives MainActivity's calls under Robolectric: mounting OBB files that the tests build as zips
 * in the app's OBB folder, the permission request and settings dialog that follow a damaged main
 * OBB, the size callback on a configuration change, free disk space and asset unzipping. OBB tests
 * run InitOBBMount on a worker thread because it can park that thread in a wait that only a later
 * call on the test thread ends, either a permission result or an activity result. The listener's
 * calls are read back from events.
 */
package com.tencent.baiye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import standin.ShadowObbStorageManager;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Written from the mount thread while the test thread reads and clears it, hence the
     * synchronized wrapper.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final OBBStateHandler.OBBStateListener listener = new OBBStateHandler.OBBStateListener() {
        public void OnBeginMount() { events.add("begin"); }
        public void OnFinishMount() { events.add("finish"); }
        public void OnMountError(String info) { events.add("error"); }
    };

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Builds <kind>.1.com.tencent.baiye.obb with an AssetDataInfo entry holding the given text and
     * a <kind>/data.bin entry holding the kind name, so a mounted main file shows main/data.bin
     * containing main.
     */
    private File obb(String kind, String assetDataInfo) throws Exception {
        File file = new File(activity.getObbDir(), kind + ".1.com.tencent.baiye.obb");
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AssetDataInfo"));
            zip.write(assetDataInfo.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(kind + "/data.bin"));
            zip.write(kind.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Runs InitOBBMount off the main thread, as the engine does. */
    private Thread mountInBackground(boolean[] result) {
        // The array hands the result back; read after join it sees the write, and it keeps its
        // starting value if the thread is still running.
        Thread thread = new Thread(() -> result[0] = activity.InitOBBMount(listener));
        thread.start();
        return thread;
    }

    @Test
    public void mountsMainAndPatchObb() throws Exception {
        // Main's info is PatchOBBIsExist:1 and a patch file exists; the expected events are one
        // begin per file, then a single finish.
        obb("main", "PatchOBBIsExist:1");
        obb("patch", "Patch:2");
        boolean[] result = new boolean[1];
        mountInBackground(result).join(10000);
        assertTrue(result[0]);
        assertEquals(List.of("begin", "begin", "finish"), events);
        assertTrue(activity.HasPatchOBB());
        // true gives the main file's mount folder and false gives the patch's.
        assertEquals("main", read(new File(activity.GetOBBAccessPath(true), "main/data.bin")));
        assertEquals("patch", read(new File(activity.GetOBBAccessPath(false), "patch/data.bin")));
        String mountFolder = activity.GetOBBAccessPath(true);
        activity.UnmountOBB();
        // The pause allows for the unmount finishing after UnmountOBB returns.
        Thread.sleep(300);
        assertFalse(new File(mountFolder).exists());
        assertNull(activity.getSystemService(android.os.storage.StorageManager.class)
                .getMountedObbPath(new File(activity.getObbDir(), "main.1.com.tencent.baiye.obb").getPath()));
    }

    @Test
    public void aMountAnsweredBeforeTheWaitIsNotMissed() throws Exception {
        obb("main", "PatchOBBIsExist:1");
        obb("patch", "Patch:2");
        // This static switch makes the shadowed storage manager answer during the mount call,
        // before InitOBBMount reaches its wait; finally resets it because the flag outlives the
        // test.
        ShadowObbStorageManager.answerAtOnce = true;
        try {
            boolean[] result = new boolean[1];
            mountInBackground(result).join(10000);
            assertTrue(result[0]);
        } finally {
            ShadowObbStorageManager.answerAtOnce = false;
        }
    }

    @Test
    public void mountErrorsAreReported() throws Exception {
        // With no OBB file the call returns false on the test thread itself, reporting error and
        // no begin.
        assertFalse(activity.InitOBBMount(listener));
        assertEquals(List.of("error"), events);
        events.clear();
        // Info without the key:value form used by the other tests gives begin, then error.
        obb("main", "no separator");
        boolean[] result = {true};
        mountInBackground(result).join(10000);
        assertFalse(result[0]);
        assertEquals(List.of("begin", "error"), events);
    }

    @Test
    public void storagePermissionIsAskedForAndGranted() throws Exception {
        File main = new File(activity.getObbDir(), "main.1.com.tencent.baiye.obb");
        main.getParentFile().mkdirs();
        // A main file that is not a zip leads the worker into a READ_EXTERNAL_STORAGE request and
        // a wait.
        Files.write(main.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        boolean[] result = new boolean[1];
        Thread thread = mountInBackground(result);
        waitUntilWaiting(thread);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A valid file replaces the damaged one before the grant, so the attempt after the grant
        // succeeds; Main:1 with no patch file leaves HasPatchOBB false.
        obb("main", "Main:1");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        thread.join(10000);
        assertTrue(result[0]);
        assertFalse(activity.HasPatchOBB());
    }

    @Test
    public void permanentDenialOpensTheSettingsDialog() throws Exception {
        File main = new File(activity.getObbDir(), "main.1.com.tencent.baiye.obb");
        main.getParentFile().mkdirs();
        Files.write(main.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        boolean[] result = {true};
        Thread thread = mountInBackground(result);
        waitUntilWaiting(thread);
        // shouldShowRequestPermissionRationale is false by default under Robolectric, so
        // EasyPermissions treats this denial as permanent and starts AppSettingsDialog's holder
        // activity for result.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, started.requestCode);
        // Robolectric records started activities but does not launch them, so the holder is built
        // from the captured intent to show the dialog.
        AppSettingsDialogHolderActivity holder =
                Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, started.intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.rationale_ask_again),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(holder).getNextStartedActivityForResult().intent.getAction());
        // The worker stays waiting while the user is in settings; the result for the settings
        // request code ends the wait, and with no permission the mount returns false.
        assertTrue(thread.isAlive());
        activity.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 0, null);
        thread.join(10000);
        assertFalse(result[0]);
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void unfoldingReportsTheRealScreenSize() {
        int[] size = new int[2];
        activity.InitConfigurationChangedCallBack((x, y) -> { size[0] = x; size[1] = y; });
        RuntimeEnvironment.setQualifiers("sw673dp-w673dp-h841dp");
        // assertSame shows the activity handles the change without being recreated, so the
        // callback set above still receives it.
        controller.configurationChange();
        assertSame(activity, controller.get());
        Point real = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        // Checking x > 0 keeps an untouched all-zero size array from passing; the callback must
        // get the real pixel size after the change.
        assertTrue(real.x > 0);
        assertArrayEquals(new int[]{real.x, real.y}, size);
    }

    @Test
    public void freeDiskSpaceIsTheDataPartitionsAvailableBytes() {
        // 1000 blocks, 400 free and 300 available; at ShadowStatFs's 4096-byte block size the
        // expected value is 300 × 4096 = 1,228,800 bytes, the available count rather than the free
        // one.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        assertEquals(300L * 4096, MainActivity.GetFreeDiskSpace());
    }

    @Test
    public void unzipsAnAssetZipAndKeepsExistingFiles() throws Exception {
        // The file written first must survive the unzip beside data/sub/b.txt from the
        // gamedata.zip asset.
        File folder = Files.createTempDirectory("unzip").toFile();
        File kept = new File(folder, "data/a.txt");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        assertTrue(activity.UnZipFile("gamedata.zip", folder.getPath() + "/"));
        assertEquals("deep\n", read(new File(folder, "data/sub/b.txt")));
        assertEquals("mine", read(kept));
    }

    /**
     * Polls up to 500 × 10 ms, about 5 s; a timed wait reads as TIMED_WAITING and would not pass.
     */
    private static void waitUntilWaiting(Thread thread) throws InterruptedException {
        for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++)
            Thread.sleep(10);
        assertEquals(Thread.State.WAITING, thread.getState());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

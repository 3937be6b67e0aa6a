/*
 * Runs BackgroundDownload against a local HTTP server. Tests fill in tasks and StartRequests
 * begins them. Outcomes are read from CompletionReceiver's callback, the task states stored
 * through CustomSQLite3DataBase, and the files in a temp folder. Each test gets a new server and
 * folder, and calls Init with the folder plus a trailing slash. Waiting goes through await, which
 * idles the main looper between checks, and size totals are read after a Tick.
 */
package com.unity3d.backgrounddownload;

import static org.junit.Assert.*;
import static testing.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    private LoopbackServer server;
    private String folder;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() is the base passed to Init.
        server = new LoopbackServer(0);
        folder = Files.createTempDirectory("download").toString();
        // The callback is static, so each test replaces it with one recording into its own list.
        CompletionReceiver.setCallback(new CompletionReceiver.Callback() {
            public void downloadCompleted() { callbacks.add("completed"); }
            public void downloadFinishWithError() { callbacks.add("error"); }
            public void downloadFinishWithFail() { callbacks.add("fail"); }
        });
        BackgroundDownload.Init(context, server.url(), folder + "/", "1", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String longName, String content) {
        server.file("/" + longName, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The md5 arguments are plain labels: the tests rely only on whether one changes between fills
     * of the same name. The sixth argument is 0 in every call.
     */
    private void fill(String name, String longName, long size, String md5, boolean isForce) {
        BackgroundDownload.FillInDownloadTask(context, name, longName, size, md5, 0, isForce);
    }

    private String local(String longName) throws IOException {
        return new String(Files.readAllBytes(new File(folder, longName).toPath()), StandardCharsets.UTF_8);
    }

    /** Holds a server answer back until the test releases it. */
    private static void holdUntil(CountDownLatch release) throws IOException {
        try {
            release.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private DownloadState state(String name) {
        return new CustomSQLite3DataBase(context).GrabAllDownloadTask().get(name).downloadState;
    }


    @Test
    public void downloadsFilesAndReportsProgress() throws Exception {
        serve("res/a.bin", "first file");
        serve("res/sub/b.bin", "second");
        // Sizes match the served bytes, 10 for first file and 6 for second, so the total after
        // Tick is 16.
        fill("a", "res/a.bin", 10, "m1", false);
        fill("b", "res/sub/b.bin", 6, "m2", false);
        BackgroundDownload.StartRequests(context);
        await(() -> callbacks.contains("completed"));
        // A single completed callback covers both files.
        assertEquals(List.of("completed"), callbacks);
        assertEquals("first file", local("res/a.bin"));
        assertEquals("second", local("res/sub/b.bin"));
        // No file with TMP_SUFFIX is left beside the finished one.
        assertFalse(new File(folder, "res/a.bin" + BackgroundDownload.TMP_SUFFIX).exists());
        assertEquals(DownloadState.Success, state("a"));
        assertEquals(DownloadState.Success, state("b"));
        BackgroundDownload.Tick(context);
        assertEquals(16, BackgroundDownload.GetTotalDownloadSize());
        assertEquals(BackgroundDownload.GetTotalDownloadSize(), BackgroundDownload.GetDownloadedSize());
        // Per-file progress for b equals its full 6 bytes.
        assertEquals(6, BackgroundDownload.GrabProgressByLongName(context, "res/sub/b.bin"));
    }

    @Test
    public void failedDownloadsEndOrWaitForRetry() throws Exception {
        boolean[] down = {true};
        server.route("/res/later.bin", exchange -> {
            // While down is true this route fails without a response, and cut's body stops at 8000
            // of the announced 30000 bytes; the task named missing has no route at all.
            if (down[0]) throw new IOException("not answering");
            LoopbackServer.send(exchange, 200, "later");
        });
        byte[] whole = "x".repeat(30000).getBytes(StandardCharsets.UTF_8);
        server.route("/res/cut.bin", exchange -> {
            exchange.sendResponseHeaders(200, whole.length);
            exchange.getResponseBody().write(whole, 0, down[0] ? 8000 : whole.length);
        });
        fill("missing", "res/missing.bin", 1, "m1", false);
        fill("later", "res/later.bin", 5, "m2", false);
        fill("cut", "res/cut.bin", whole.length, "m3", false);
        BackgroundDownload.StartRequests(context);
        // Three callbacks arrive, among them an error and a fail. The task named missing ends as
        // Fail, while later and cut go back to Idle. Retry picks up the Idle ones once down is
        // false.
        await(() -> callbacks.size() == 3);
        assertTrue(callbacks.containsAll(List.of("error", "fail")));
        assertEquals(DownloadState.Fail, state("missing"));
        assertEquals(DownloadState.Idle, state("later"));
        assertEquals(DownloadState.Idle, state("cut"));

        down[0] = false;
        BackgroundDownload.Retry(context);
        await(() -> state("later") == DownloadState.Success && state("cut") == DownloadState.Success);
        assertEquals("later", local("res/later.bin"));
        assertEquals(whole.length, new File(folder, "res/cut.bin").length());
        assertEquals(DownloadState.Fail, state("missing"));
    }

    @Test
    public void changedFileIsDownloadedAgainAndUnchangedIsKept() throws Exception {
        serve("res/a.bin", "old");
        fill("a", "res/a.bin", 3, "m1", false);
        BackgroundDownload.StartRequests(context);
        await(() -> callbacks.contains("completed"));

        serve("res/a.bin", "new");
        callbacks.clear();
        // Same md5 as the stored file: StartRequests reports completed at once, with no await, and
        // keeps old even though the server now serves new.
        fill("a", "res/a.bin", 3, "m1", false);
        BackgroundDownload.StartRequests(context);
        assertEquals(List.of("completed"), callbacks);
        assertEquals("old", local("res/a.bin"));

        callbacks.clear();
        // A new md5 removes the local file within StartRequests, before the new content arrives.
        fill("a", "res/a.bin", 3, "m2", false);
        BackgroundDownload.StartRequests(context);
        assertFalse(new File(folder, "res/a.bin").exists());
        await(() -> callbacks.contains("completed"));
        assertEquals("new", local("res/a.bin"));

        // Changed again while its download is held back: a newer download replaces that one.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        // Only the first request is held; later ones answer at once, and both answer newest.
        server.route("/res/a.bin", exchange -> {
            if (requests.getAndIncrement() == 0)
                holdUntil(release);
            LoopbackServer.send(exchange, 200, "newest");
        });
        // m3 starts the held download; after the server has seen it, m4 starts a second one that
        // completes while the first is still held. The total of 6 afterwards shows the name is
        // counted once.
        fill("a", "res/a.bin", 6, "m3", false);
        BackgroundDownload.StartRequests(context);
        BackgroundDownload.Tick(context);
        await(() -> requests.get() == 1);
        callbacks.clear();
        fill("a", "res/a.bin", 6, "m4", false);
        BackgroundDownload.StartRequests(context);
        await(() -> callbacks.contains("completed"));
        release.countDown();
        assertEquals("newest", local("res/a.bin"));
        BackgroundDownload.Tick(context);
        assertEquals(6, BackgroundDownload.GetTotalDownloadSize());
        assertEquals(BackgroundDownload.GetTotalDownloadSize(), BackgroundDownload.GetDownloadedSize());
    }

    @Test
    public void restartRebuildsUnfinishedDownloads() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.route("/res/slow.bin", exchange -> {
            holdUntil(release);
            LoopbackServer.send(exchange, 200, "slow");
        });
        fill("slow", "res/slow.bin", 4, "m1", false);
        BackgroundDownload.StartRequests(context);
        // Held by the server, the task is still Downloading when Init is called again.
        assertEquals(DownloadState.Downloading, state("slow"));

        // The game starts again: Init, then the handlers come back from the database.
        BackgroundDownload.Init(context, server.url(), folder + "/", "1", true);
        BackgroundDownload.RecreateRequests(context);
        BackgroundDownload.Retry(context);
        BackgroundDownload.Tick(context);
        assertEquals(1, BackgroundDownload.handlerLinkedList.size());

        release.countDown();
        await(() -> state("slow") == DownloadState.Success);
        await(() -> callbacks.contains("completed"));
        assertEquals("slow", local("res/slow.bin"));
        BackgroundDownload.Tick(context);
        // Once slow has succeeded, the next Tick leaves no handlers.
        assertTrue(BackgroundDownload.handlerLinkedList.isEmpty());
    }
}

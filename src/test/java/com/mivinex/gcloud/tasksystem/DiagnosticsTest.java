/*
 * Tests the diagnostics task system against local peers: a task server that hands out batches, TCP
 * and UDP echo ports, a file and upload endpoint, with results read from the events and binaries
 * that TDataMaster records. Peers and the task system are started once per JVM, since the system
 * keeps the base URL of its first start. A test queues a batch with addBatch and calls start again
 * so the next batch is fetched, then polls with await until the expected ENQ_ events arrive.
 * TransceiverManager callbacks arrive on worker threads and are collected as JSON strings in a
 * thread-safe list.
 */
package com.mivinex.gcloud.tasksystem;

import static org.junit.Assert.*;
import static testing.Await.await;

import android.content.Context;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.tdatamaster.tdm.TDataMaster;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import standin.ProbeStandIns;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /** One set of peers for the JVM: the task system keeps the base URL of its first start. */
    private static ProbeStandIns peers;
    private final Context context = RuntimeEnvironment.getApplication();
    private final TDataMaster tdm = TDataMaster.getInstance();
    /**
     * CopyOnWriteArrayList lets worker threads add while the test thread iterates and polls.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Only the first test of the JVM starts peers and system; later tests reuse them.
        if (peers == null) {
            peers = new ProbeStandIns();
            // Probe hosts point at loopback before the task system is started.
            ConfigConsts.PROBE_HOST_V4 = "127.0.0.1";
            ConfigConsts.PROBE_HOST_V6 = "[::1]";
            // Lowered to 1 so the repeated start calls are not held back by the minimum query
            // interval.
            ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL = 1;
            // The 4096-byte file the range probes fetch; its bytes come from the same bytes() the
            // tests use for the expected MD5.
            peers.server.file("/probe.bin", bytes(4096));
            TaskSystem.Instance.init(context);
            TaskSystem.Instance.start("openid-1", peers.baseUrl());
            // The first start is complete once ENQ_sdk is recorded.
            await(() -> event("ENQ_sdk") != null);
        }
        // Events are cleared per test, so each test sees only its own reports.
        tdm.events.clear();
    }

    /**
     * Fixed content: byte i is i * 31 + 7 cut to 8 bits, e.g. index 1 gives 38 and index 10 gives
     * 317, stored as 61.
     */
    static byte[] bytes(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) data[i] = (byte) (i * 31 + 7);
        return data;
    }


    /**
     * Returns the first event with the name or null; the await conditions treat null as not yet
     * reported.
     */
    private TDataMaster.Event event(String name) {
        for (TDataMaster.Event e : tdm.events)
            if (e.name.equals(name)) return e;
        return null;
    }

    /**
     * msg alternates key and value, each value turned into a string; "type" repeats the task name,
     * and an odd-length msg throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject task(long id, String name, Object... msg) throws Exception {
        JSONObject values = new JSONObject().put("type", name);
        for (int i = 0; i < msg.length; i += 2) values.put((String) msg[i], String.valueOf(msg[i + 1]));
        return new JSONObject().put("taskID", id).put("name", name).put("msg", values);
    }

    @Test
    public void diagnosticsRunHandsOutAndReportsEachTask() throws Exception {
        // The returned 7 shows up later as signal_result "7".
        TransceiverManager.getInstance().registerCallback(json -> { callbacks.add(json); return 7; });
        // The log task refers to this file by its path relative to the external files directory.
        File log = new File(context.getExternalFilesDir(""), "game/game.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        // Bytes 100 to 199 inclusive, i.e. 100 bytes, matching rangeStart 100 and rangeEnd 199.
        byte[] range = Arrays.copyOfRange(bytes(4096), 100, 200);
        String base = "https://" + peers.baseUrl();
        // The first batch has five tasks: ping, tracert, TCP and UDP echo probes and a ranged GET.
        peers.addBatch(new JSONArray()
                .put(task(11, "ping", "host", "127.0.0.1", "count", 3, "size", 32, "duration", 5))
                .put(task(12, "tracert", "host", "127.0.0.1", "maxHops", 3, "count", 1, "size", 32))
                .put(task(13, "boce", "host", "127.0.0.1", "port", peers.tcpEchoPort(), "method", "TCP", "count", 2, "content", "hello"))
                .put(task(14, "boce", "host", "127.0.0.1", "port", peers.udpEchoPort(), "method", "UDP", "count", 2, "content", "hello"))
                .put(task(15, "httpboce", "url", base + "/probe.bin", "method", "get", "rangeStart", 100, "rangeEnd", 199,
                        "md5", CosSigUtil.md5(range), "headInfo", "")));
        // The second batch is only fetched by the second start: a signal, a log upload and GET and
        // POST probes of a missing file.
        peers.addBatch(new JSONArray()
                .put(task(16, "signal", "signal", "game-signal"))
                .put(task(17, "log", "logPath", "game/game.log", "destName", "game-log.zip", "url", base + "/upload",
                        "authCode", "code-1"))
                .put(task(18, "httpboce", "url", base + "/missing.bin", "method", "get", "rangeStart", 0, "rangeEnd", 9,
                        "md5", CosSigUtil.md5(range), "headInfo", ""))
                .put(task(19, "httpboce", "url", base + "/missing.bin", "method", "post", "rangeStart", 0, "rangeEnd", 9,
                        "md5", CosSigUtil.md5(range), "headInfo", "")));

        TaskSystem.Instance.start("openid-1", peers.baseUrl());
        // Six events means ENQ_sdk plus one per task of the first batch.
        await(() -> tdm.events.stream().filter(e -> e.name.startsWith("ENQ_")).count() >= 6);
        assertEquals("ENQ_sdk", tdm.events.get(0).name);
        assertEquals("0", event("ENQ_sdk").values.get("response_code"));
        assertEquals("openid-1", peers.taskQueries.get(peers.taskQueries.size() - 1).getString("openid"));
        // All 3 ping packets came back; the value is parsed as a float.
        assertEquals(3, Float.parseFloat(event("ENQ_ping").values.get("rece_pkg")), 0);
        assertTrue(event("ENQ_tracert").values.get("trace_info").contains("127.0.0.1"));
        long boces = tdm.events.stream().filter(e -> e.name.equals("ENQ_boce") && "2".equals(e.values.get("rece_pkg"))).count();
        assertEquals(2, boces);
        // 206 is the HTTP status for a partial range response.
        assertEquals("206", event("ENQ_httpboce").values.get("dst_httpcode"));
        assertEquals(CosSigUtil.md5(range), event("ENQ_httpboce").values.get("dst_md5"));

        tdm.events.clear();
        TaskSystem.Instance.start("openid-1", peers.baseUrl());
        await(() -> event("ENQ_signal") != null && event("ENQ_log") != null
                && tdm.events.stream().filter(e -> e.name.equals("ENQ_httpboce")).count() == 2);
        // Both probes of the missing file report event_code 2001, whether GET or POST.
        assertEquals(List.of("2001", "2001"), tdm.events.stream().filter(e -> e.name.equals("ENQ_httpboce"))
                .map(e -> e.values.get("event_code")).collect(Collectors.toList()));
        // The signal reaches the registered callback wrapped as a signalpipe JSON object.
        assertEquals(List.of("{\"signalpipe\":\"game-signal\"}"), callbacks);
        assertEquals("7", event("ENQ_signal").values.get("signal_result"));
        assertEquals("0", event("ENQ_log").values.get("event_code"));
        // The upload is recorded as a binary under destName, and the zip entry carries only the
        // file's base name.
        TDataMaster.Binary upload = tdm.binaries.get(tdm.binaries.size() - 1);
        assertEquals("game-log.zip", upload.name);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.data))) {
            assertEquals("game.log", zip.getNextEntry().getName());
        }
    }

    @Test
    public void sysLogTaskReportsMissingLogcatAndUploads() throws Exception {
        peers.addBatch(new JSONArray().put(task(21, "syslog", "type_filter", "main:ENQSDK", "duration", 1, "max_size", 1,
                "destName", "syslog.zip", "url", "https://" + peers.baseUrl() + "/upload", "authCode", "code-2")));
        TaskSystem.Instance.start("openid-1", peers.baseUrl());
        // Several ENQ_syslog events may be recorded, so the loop below keeps the last, the one
        // marked done.
        await(() -> tdm.events.stream().anyMatch(e -> e.name.equals("ENQ_syslog") && "done".equals(e.values.get("threads_status"))));
        TDataMaster.Event done = null;
        for (TDataMaster.Event e : tdm.events)
            if (e.name.equals("ENQ_syslog")) done = e;
        // Under Robolectric the main log cannot be read, so that thread reports failed, yet the
        // zip is still uploaded.
        assertEquals("main:failed;", done.values.get("threads_result"));
        assertEquals("syslog.zip", done.values.get("server_path"));
        TDataMaster.Binary upload = tdm.binaries.get(tdm.binaries.size() - 1);
        assertEquals("syslog.zip", upload.name);
        // filesize matches the length of the uploaded bytes.
        assertEquals(String.valueOf(upload.data.length), done.values.get("filesize"));
    }

    /**
     * Parameters alternate key and value; callbacks are cleared first so index 0 holds this task's
     * answer, which may come back as an object or a JSON string under "localTaskApi".
     */
    private JSONObject localTask(String cmd, Object... param) throws Exception {
        JSONObject values = new JSONObject();
        for (int i = 0; i < param.length; i += 2) values.put((String) param[i], String.valueOf(param[i + 1]));
        callbacks.clear();
        TransceiverManager.getInstance().localTaskApi(new JSONObject().put("type", "localTask").put("cmd", cmd)
                .put("name", cmd).put("param", values).toString(), json -> { callbacks.add(json); return 0; });
        await(() -> !callbacks.isEmpty());
        Object answer = new JSONObject(callbacks.get(0)).get("localTaskApi");
        return answer instanceof JSONObject ? (JSONObject) answer : new JSONObject((String) answer);
    }

    @Test
    public void localTaskApiRunsPingUdpAndCustomPipe() throws Exception {
        JSONObject ping = localTask("ping", "host", "127.0.0.1", "count", 2, "size", 32, "timeout", 1000, "interval", 200);
        assertEquals(0, ping.getInt("code"));
        assertEquals("127.0.0.1", ping.getJSONObject("data").getString("ip"));

        JSONObject udp = localTask("udp", "host", "127.0.0.1", "port", peers.udpEchoPort(), "count", 2, "timeout", 1000, "content", "hello");
        assertEquals(0, udp.getInt("code"));
        assertEquals("2", udp.getJSONObject("data").getString("rece_pkg"));

        // The server answers this pipe by echoing cmdId and the openid given to start.
        JSONObject pipe = localTask("customepipe", "cmdId", "cmd-1");
        assertEquals(0, pipe.getInt("code"));
        JSONObject server = new JSONObject(pipe.getString("data"));
        assertEquals("cmd-1", server.getString("cmdId"));
        assertEquals("openid-1", server.getString("echo_openid"));

        // An unknown command, a missing command and malformed JSON each return code 1004.
        assertEquals(1004, localTask("dance").getInt("code"));
        callbacks.clear();
        // No await: this answer is delivered before the call returns, otherwise get(0) would
        // throw.
        TransceiverManager.getInstance().localTaskApi("{\"type\":\"localTask\"}", json -> { callbacks.add(json); return 0; });
        assertEquals(1004, new JSONObject(new JSONObject(callbacks.get(0)).getString("localTaskApi")).getInt("code"));
        callbacks.clear();
        TransceiverManager.getInstance().localTaskApi("{\"type\":", json -> { callbacks.add(json); return 0; });
        assertEquals(1004, new JSONObject(new JSONObject(callbacks.get(0)).getString("localTaskApi")).getInt("code"));
    }

    @Test
    public void latencyMonitorMeasuresEachTargetUntilStopped() throws Exception {
        List<long[]> rtts = new CopyOnWriteArrayList<>();
        // Samples every 200 ms; the first target echoes, the second never answers.
        assertTrue(TransceiverManager.getInstance().startNetLatencyMonitor(200,
                Arrays.asList("127.0.0.1:" + peers.udpEchoPort(), "127.0.0.1:" + peers.silentUdpPort()),
                Arrays.asList("ping", "ping"), content -> { rtts.add(content.clone()); return 0; }));
        // Waits until a first-target RTT reaches the echo delay, proving real round trips are
        // measured.
        await(() -> rtts.stream().anyMatch(r -> r[0] >= ProbeStandIns.ECHO_DELAY_MS));
        long[] last = rtts.get(rtts.size() - 1);
        // The silent target is reported as -1.
        assertEquals(-1, last[1]);
        assertTrue(TransceiverManager.getInstance().stopNetLatencyMonitor());
        // Restarting with empty lists still feeds the first callback, which is why rtts keeps
        // growing below.
        assertTrue(TransceiverManager.getInstance().startNetLatencyMonitor(200, Arrays.asList(), Arrays.asList(), content -> 0));
        int restarted = rtts.size();
        await(() -> rtts.size() > restarted + 2);
        assertTrue(TransceiverManager.getInstance().stopNetLatencyMonitor());
        // The first sleep lets samples already in flight arrive; the next second, five intervals,
        // must add none.
        Thread.sleep(500);
        int stopped = rtts.size();
        Thread.sleep(1000);
        assertEquals(stopped, rtts.size());
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-ins for the network diagnostics' peers, all on 127.0.0.1: the task server (each query is
 * answered with the next batch of tasks it was given, and the client's address), the custom-pipe
 * server (it answers from the parameters posted), files served with Range requests (through the
 * loopback server), a TCP echo, a UDP echo and a UDP port that never answers. The echoes answer
 * after ECHO_DELAY_MS, as a peer a few milliseconds away would (the probes take a round trip of
 * 0 ms for a lost packet).
 */
public class ProbeStandIns implements AutoCloseable {
    public static final int ECHO_DELAY_MS = 5;
    public final LoopbackServer server;
    public final int httpsPort;
    public final List<JSONObject> taskQueries = new CopyOnWriteArrayList<>();
    private final Deque<JSONArray> batches = new ArrayDeque<>();
    private final ServerSocket tcpEcho;
    private final DatagramSocket udpEcho;
    private final DatagramSocket silentUdp;

    public ProbeStandIns() throws IOException {
        server = new LoopbackServer(0, true);
        httpsPort = server.port();
        server.route("/enq/probe_server", this::taskServer);
        server.route("/enq/custompipe", this::customPipe);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcpEcho = new ServerSocket(0, 50, loopback);
        udpEcho = new DatagramSocket(0, loopback);
        silentUdp = new DatagramSocket(0, loopback);
        daemon(this::echoTcp);
        daemon(this::echoUdp);
    }

    public String baseUrl() {
        return "127.0.0.1:" + httpsPort;
    }

    public int tcpEchoPort() {
        return tcpEcho.getLocalPort();
    }

    public int udpEchoPort() {
        return udpEcho.getLocalPort();
    }

    public int silentUdpPort() {
        return silentUdp.getLocalPort();
    }

    /** The tasks of one answer of the task server. */
    public synchronized void addBatch(JSONArray tasks) {
        batches.add(tasks);
    }

    private void taskServer(HttpExchange exchange) throws IOException {
        try {
            taskQueries.add(new JSONObject(LoopbackServer.body(exchange)));
            JSONArray tasks;
            synchronized (this) {
                tasks = batches.isEmpty() ? new JSONArray() : batches.poll();
            }
            JSONObject answer = SignInStandIn.obj("code", 0, "message", "ok",
                    "ip", exchange.getRemoteAddress().getAddress().getHostAddress(), "task", tasks);
            LoopbackServer.send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            LoopbackServer.send(exchange, 400, "{\"code\":1,\"message\":\"bad request\"}");
        }
    }

    private void customPipe(HttpExchange exchange) throws IOException {
        try {
            JSONObject posted = new JSONObject(LoopbackServer.body(exchange));
            JSONObject answer = SignInStandIn.obj("code", 0, "cmdId", posted.optString("cmdId"));
            for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put("echo_" + key, posted.get(key));
            }
            LoopbackServer.send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            LoopbackServer.send(exchange, 400, "{\"code\":1}");
        }
    }

    private void echoTcp() {
        while (!tcpEcho.isClosed()) {
            try {
                Socket socket = tcpEcho.accept();
                daemon(() -> {
                    try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            Thread.sleep(ECHO_DELAY_MS);
                            out.write(buf, 0, n);
                            out.flush();
                        }
                    } catch (IOException | InterruptedException ignored) {
                    }
                });
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void echoUdp() {
        byte[] buf = new byte[65536];
        while (!udpEcho.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udpEcho.receive(packet);
                Thread.sleep(ECHO_DELAY_MS);
                udpEcho.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException | InterruptedException closed) {
                return;
            }
        }
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body, "probe-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.stop();
        tcpEcho.close();
        udpEcho.close();
        silentUdp.close();
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The one loopback stand-in server for every network peer of the game (shared/STANDINS.md): the
 * JDK's HTTP server on 127.0.0.1, started in-process by the tests and the start. It listens on
 * one or more ports, plain or HTTPS (the certificate that the build makes with keytool,
 * target/loopback.jks, for the host names in stubs/hosts and 127.0.0.1). Routes are chosen by the
 * longest path prefix, a route may name a host ("host/path") for the peers whose host names are
 * fixed in the code, and files are served with Range requests.
 */
public class LoopbackServer {
    public static final String KEYSTORE = "target/loopback.jks";
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** A plain HTTP server on the port (0: any free port). */
    public LoopbackServer(int port) throws IOException {
        this(port, false);
    }

    public LoopbackServer(int port, boolean https) throws IOException {
        listen(port, https);
    }

    /** The server for the peers whose host names the code fixes: HTTPS on 443 and HTTP on 80. */
    public static LoopbackServer forFixedHosts() throws IOException {
        LoopbackServer server = new LoopbackServer(80);
        server.listen(443, true);
        return server;
    }

    /** Listens on one more port (0: any free port); returns it. */
    public int listen(int port, boolean https) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (https) {
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server = secure;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new java.io.FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        for (HttpServer server : servers)
            server.stop(0);
    }

    public void route(String prefix, HttpHandler handler) {
        routes.put(prefix, handler);
    }

    public void file(String path, byte[] content) {
        files.put(path, content);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            HttpHandler best = null;
            int bestLength = -1;
            for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
                String key = e.getKey();
                String prefix = key.startsWith("/") ? key : key.substring(key.indexOf('/'));
                boolean hostMatches = key.startsWith("/") || key.startsWith(host + "/");
                if (hostMatches && path.startsWith(prefix) && key.length() > bestLength) {
                    best = e.getValue();
                    bestLength = key.length();
                }
            }
            if (best != null) {
                best.handle(exchange);
            } else if (files.containsKey(path)) {
                serveFile(exchange, files.get(path));
            } else {
                send(exchange, 404, "not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange, byte[] content) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0, to = content.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            // Only bytes=FROM- and bytes=FROM-TO are read. A suffix range, bytes=-N, which HTTP
            // takes as the last N bytes, fails to parse here, and a start past the end gets code
            // 206 rather than the 416 that HTTP gives.
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) to = Math.min(to, Integer.parseInt(bounds[1]));
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        }
        exchange.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, from, to - from + 1);
        }
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ShadowObbStorageManager.copy(stream, out);
            return out.toByteArray();
        }
    }
}

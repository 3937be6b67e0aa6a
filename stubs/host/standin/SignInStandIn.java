package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-ins for the sign-in platform's peers (a sign-in and platform service, not rebuilt), on the
 * loopback server for the fixed host names: the game-store config (it hands out the mobile API's
 * endpoints on the same server), the mobile API (Config.Get, User.Check, User.St; each request's
 * OAuth signature is checked against the consumer's and token's secrets), the OpenSocial host
 * (makeRequest fetches the callback URL as a proxy does; payment, signed with the user's token,
 * creates a payment of the posted items, never paid), the sandbox login and the page-view beacon,
 * plus the game server's validation URL. Every answer is made from what the request carries and
 * the accounts given.
 */
public class SignInStandIn {
    public static final String MOBILE_API = "/mobile/api";
    public static final String PROFILE_PAGE = "/profile/register";
    public static final String OPEN_SOCIAL_PATH = "/social/rest";
    public static final String VALIDATE_PATH = "/game/validate";

    static class Account {
        final String userId;
        final String password;
        final String grade;
        volatile boolean profileRegistered;

        Account(String userId, String password, String grade, boolean profileRegistered) {
            this.userId = userId;
            this.password = password;
            this.grade = grade;
            this.profileRegistered = profileRegistered;
        }
    }

    private final Map<String, String> consumers = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** OAuth token (issued by User.Check) to its secret and user. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** Security token (st) to its user. */
    private final Map<String, String> securityTokens = new ConcurrentHashMap<>();
    public final List<String> pageViews = new CopyOnWriteArrayList<>();
    public final List<String> validations = new CopyOnWriteArrayList<>();
    private volatile String maintenanceMessage;

    public SignInStandIn(LoopbackServer server) {
        server.route("api-gamestore.example/mobile/config.env", this::config);
        server.route(MOBILE_API, this::mobileApi);
        server.route(PROFILE_PAGE, exchange -> LoopbackServer.send(exchange, 200, "<html>profile</html>"));
        server.route("/gadgets/makeRequest", this::makeRequest);
        server.route(OPEN_SOCIAL_PATH + "/payment/", this::payment);
        server.route("sandbox-api.example/sp/api/android/", this::sandboxLogin);
        server.route("pageview-log.example/freegame_app_access.php", exchange -> {
            pageViews.add((exchange instanceof HttpsExchange ? "https:" : "http:") + exchange.getRequestURI().getQuery());
            LoopbackServer.send(exchange, 200, "");
        });
        server.route(VALIDATE_PATH, this::validate);
    }

    public void consumer(String key, String secret) {
        consumers.put(key, secret);
    }

    public void account(String userId, String password, String grade, boolean profileRegistered) {
        accounts.put(userId, new Account(userId, password, grade, profileRegistered));
    }

    public void maintenance(String message) {
        maintenanceMessage = message;
    }

    public static String uniqueIdOf(String userId) {
        return "unique-" + userId;
    }

    private Account accountOfUniqueId(String uniqueId) {
        for (Account account : accounts.values())
            if (uniqueIdOf(account.userId).equals(uniqueId))
                return account;
        return null;
    }

    private static String base(HttpExchange exchange) {
        return "https://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private void config(HttpExchange exchange) throws IOException {
        String base = base(exchange) + MOBILE_API;
        json(exchange, 200, obj("endpoint", obj("get_config", base + "/config", "check_user", base + "/user/check",
                "update_security_token", base + "/user/st")));
    }

    /** Whether the request is signed by a known consumer, and by the token it names if any. */
    private boolean signed(HttpExchange exchange, byte[] body) {
        Map<String, String> oauth = OAuthVerifier.oauthParameters(exchange);
        String consumerKey = String.valueOf(oauth.get("oauth_consumer_key"));
        String token = oauth.get("oauth_token");
        String[] tokenInfo = token == null ? null : tokens.get(token);
        String secret = consumers.get(consumerKey);
        return secret != null && (token == null || tokenInfo != null)
                && OAuthVerifier.verify(exchange, body, consumerKey, secret, token, tokenInfo == null ? null : tokenInfo[0]);
    }

    private void mobileApi(HttpExchange exchange) throws IOException {
        byte[] body = LoopbackServer.read(exchange.getRequestBody());
        if (!signed(exchange, body)) {
            json(exchange, 401, obj("code", "ng", "error_no", 401, "error_message", "invalid signature"));
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String command = request.getString("command");
            JSONObject params = request.optJSONObject("params");
            String exploitId = params == null ? null : params.optString("exploit_id");
            Account account = accountOfUniqueId(exploitId);
            switch (command) {
                case "Config.Get":
                    JSONObject mente = maintenanceMessage != null ? obj("flag", "1", "message", maintenanceMessage) : obj("flag", "0", "message", "");
                    ok(exchange, obj("site", "general",
                            "webview", obj("profile", base(exchange) + PROFILE_PAGE),
                            "mente", mente,
                            "social_api", obj("scheme", "https", "host", "127.0.0.1", "endpoint", OPEN_SOCIAL_PATH)));
                    return;
                case "User.Check":
                    if (account == null) {
                        json(exchange, 400, obj("code", "ng", "error_no", 1000, "error_message", "unknown user"));
                    } else if (!account.profileRegistered) {
                        json(exchange, 200, obj("code", "ng", "error_no", 2000, "error_message", "profile not registered"));
                    } else {
                        String oauthToken = "token-" + UUID.randomUUID();
                        String oauthSecret = "secret-" + UUID.randomUUID();
                        tokens.put(oauthToken, new String[]{oauthSecret, account.userId});
                        ok(exchange, obj("user_id", account.userId, "st", securityToken(account),
                                "oauth_token", oauthToken, "oauth_token_secret", oauthSecret));
                    }
                    return;
                case "User.St":
                    if (account == null) {
                        json(exchange, 400, obj("code", "ng", "error_no", 1000, "error_message", "unknown user"));
                    } else {
                        ok(exchange, obj("st", securityToken(account)));
                    }
                    return;
                default:
                    json(exchange, 400, obj("code", "ng", "error_no", 404, "error_message", "unknown command " + command));
            }
        } catch (JSONException e) {
            json(exchange, 400, obj("code", "ng", "error_no", 400, "error_message", "bad request"));
        }
    }

    /** Marks a user's profile as registered, as the profile page does when the form is sent. */
    public void registerProfile(String userId) {
        accounts.get(userId).profileRegistered = true;
    }

    private String securityToken(Account account) {
        String st = "st-" + UUID.randomUUID();
        securityTokens.put(st, account.userId);
        return st;
    }

    private void makeRequest(HttpExchange exchange) throws IOException {
        Map<String, String> query = GatewayStandIn.form(exchange.getRequestURI().getRawQuery());
        String user = securityTokens.get(String.valueOf(query.get("st")));
        String[] tokenInfo = tokens.get(String.valueOf(query.get("OAUTH_REQUEST_TOKEN")));
        if (!signed(exchange, LoopbackServer.read(exchange.getRequestBody())) || user == null || tokenInfo == null || !tokenInfo[1].equals(user)) {
            LoopbackServer.send(exchange, 401, "invalid security token");
            return;
        }
        String callback = query.get("url");
        HttpURLConnection connection = (HttpURLConnection) new URL(callback).openConnection();
        // With no httpMethod the callback is fetched with POST, whereas OpenSocial's makeRequest
        // defaults to GET.
        connection.setRequestMethod(String.valueOf(query.getOrDefault("httpMethod", "POST")));
        String postData = query.get("postData");
        if (postData != null && !postData.isEmpty()) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(LoopbackServer.read(in), StandardCharsets.UTF_8);
        JSONObject answer = obj(callback, obj("rc", code, "body", body, "headers",
                obj("Content-Type", String.valueOf(connection.getContentType()))));
        LoopbackServer.send(exchange, 200, "throw 1; < don't be evil' >" + answer);
    }

    private void payment(HttpExchange exchange) throws IOException {
        byte[] body = LoopbackServer.read(exchange.getRequestBody());
        if (OAuthVerifier.oauthParameters(exchange).get("oauth_token") == null || !signed(exchange, body)) {
            json(exchange, 401, obj("error", "invalid signature or no user token"));
            return;
        }
        try {
            JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONArray items = posted.getJSONArray("paymentItems");
            if (items.length() == 0) {
                json(exchange, 400, obj("error", "no payment items"));
                return;
            }
            int total = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                total += Integer.parseInt(item.getString("unitPrice")) * Integer.parseInt(item.getString("quantity"));
            }
            String paymentId = "payment-" + UUID.randomUUID();
            json(exchange, 200, obj("entry", obj("paymentId", paymentId, "status", 1,
                    "transactionUrl", "https://127.0.0.1/payment/confirm?paymentId=" + paymentId + "&total=" + total,
                    "orderedTime", String.valueOf(System.currentTimeMillis() / 1000))));
        } catch (JSONException | RuntimeException e) {
            json(exchange, 400, obj("error", "bad payment request"));
        }
    }

    private void sandboxLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = GatewayStandIn.form(LoopbackServer.body(exchange));
        try {
            JSONObject params = new JSONObject(String.valueOf(form.get("params")));
            Account account = accounts.get(params.optString("loginId"));
            if (account == null || !account.password.equals(params.optString("password"))) {
                json(exchange, 200, obj("event", false, "error", 100002, "exectime", 0.01, "memory", "1MB"));
                return;
            }
            json(exchange, 200, obj("event", true, "error", 0, "exectime", 0.01, "memory", "1MB",
                    "data", obj("memberId", account.userId, "uniqueId", uniqueIdOf(account.userId),
                            "secureId", "secure-" + UUID.randomUUID(), "grade", account.grade)));
        } catch (JSONException e) {
            json(exchange, 400, obj("event", false, "error", 100, "exectime", 0.01, "memory", "1MB"));
        }
    }

    /** The game server's validation URL: a validation code for the user id it is sent. */
    private void validate(HttpExchange exchange) throws IOException {
        Map<String, String> form = GatewayStandIn.form(LoopbackServer.body(exchange));
        String user = form.get("user_id");
        if (user == null || !accounts.containsKey(user)) {
            LoopbackServer.send(exchange, 403, "{\"error\":\"unknown user\"}");
            return;
        }
        String code = "validate-" + user + "-" + UUID.randomUUID();
        validations.add(exchange.getRequestURI().getQuery() + " " + user);
        LoopbackServer.send(exchange, 200, obj("ret", 0, "msg", "success", "code", code, "expires_in", 600).toString());
    }

    private static void ok(HttpExchange exchange, JSONObject result) throws IOException {
        json(exchange, 200, obj("code", "ok", "result", result));
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        LoopbackServer.send(exchange, status, body.toString());
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}

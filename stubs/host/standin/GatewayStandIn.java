/*
 * Answers every request under /connect/v1/ through one route on the given server. The three maps
 * are its only record of issued codes and tokens, so issue_session_id accepts only a Bearer token
 * from token() whose user matches user_id. An authorization code is removed when exchanged, so it
 * works once. tokenRequests counts each call to the token path, refused ones included.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the sign-in gateway (a sign-in service, not rebuilt): its token endpoint issues
 * tokens for the authorization codes, refresh tokens and access tokens it has handed out, and its
 * session-id endpoint answers the ids of the user behind a Bearer token. Answers are shaped as the
 * gateway client's parsers read them; expires_in is absolute epoch seconds.
 */
public class GatewayStandIn {
    private final String clientId;
    private final String clientSecret;
    private final Map<String, String> userOfCode = new ConcurrentHashMap<>();
    private final Map<String, String> userOfAccessToken = new ConcurrentHashMap<>();
    private final Map<String, String> userOfRefreshToken = new ConcurrentHashMap<>();
    public final AtomicInteger tokenRequests = new AtomicInteger();

    public GatewayStandIn(LoopbackServer server, String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server.route("/connect/v1/", this::handle);
    }

    /** The code the login page redirects with once the user has signed in. */
    public String codeFor(String userId) {
        String code = "code-" + UUID.randomUUID();
        userOfCode.put(code, userId);
        return code;
    }

    public String userOfAccessToken(String token) {
        return userOfAccessToken.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(LoopbackServer.body(exchange));
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        try {
            if (exchange.getRequestURI().getPath().endsWith("/token")) {
                tokenRequests.incrementAndGet();
                String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
                if (!basic.equals(authorization)) {
                    error(exchange, 401, "E210001", "client authentication failed");
                    return;
                }
                token(exchange, form);
            } else if (exchange.getRequestURI().getPath().endsWith("/issue_session_id")) {
                String user = authorization.startsWith("Bearer ") ? userOfAccessToken.get(authorization.substring(7)) : null;
                if (user == null || !user.equals(form.get("user_id"))) {
                    error(exchange, 401, "E210008", "invalid access token");
                    return;
                }
                ok(exchange, new JSONObject().put("unique_id", "unique-" + user).put("secure_id", "secure-" + UUID.randomUUID()));
            } else {
                error(exchange, 404, "E100000", "unknown endpoint");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String grant = String.valueOf(form.get("grant_type"));
        String user;
        String accessToken = null;
        String refreshToken = null;
        switch (grant) {
            case "authorization_code":
                user = userOfCode.remove(String.valueOf(form.get("code")));
                break;
            case "refresh_token":
                refreshToken = form.get("refresh_token");
                user = refreshToken == null ? null : userOfRefreshToken.get(refreshToken);
                break;
            case "exchange_token":
                accessToken = form.get("access_token");
                user = accessToken == null ? null : userOfAccessToken.get(accessToken);
                break;
            default:
                user = null;
        }
        if (user == null) {
            error(exchange, 400, "E210006", "invalid grant: " + grant);
            return;
        }
        if (accessToken == null) {
            accessToken = "access-" + UUID.randomUUID();
            userOfAccessToken.put(accessToken, user);
        }
        if (refreshToken == null) {
            refreshToken = "refresh-" + UUID.randomUUID();
            userOfRefreshToken.put(refreshToken, user);
        }
        // The reported expiry is never stored or checked, so tokens here stay accepted for the
        // object's lifetime, unlike a service that enforces the expiry it reports.
        long now = System.currentTimeMillis() / 1000;
        JSONObject body = new JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "Bearer")
                .put("expires_in", String.valueOf(now + 3 * 3600))
                .put("refresh_token", refreshToken)
                .put("scope", form.containsKey("scope") ? form.get("scope") : "openid");
        if (grant.equals("authorization_code")) {
            JSONObject claims = new JSONObject().put("iss", "gateway").put("user_id", user).put("aud", clientId)
                    .put("exp", String.valueOf(now + 3 * 3600)).put("iat", String.valueOf(now));
            Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
            body.put("id_token", url.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".");
        }
        ok(exchange, body);
    }

    private static void ok(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        send(exchange, 200, "0", body);
    }

    private static void error(HttpExchange exchange, int status, String code, String reason) throws IOException {
        try {
            send(exchange, status, "1", new JSONObject().put("code", code).put("reason", reason));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String resultCode, JSONObject body) throws IOException, JSONException {
        JSONObject header = new JSONObject().put("result_code", resultCode).put("response_id", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        LoopbackServer.send(exchange, status, new JSONObject().put("header", header).put("body", body).toString());
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (body == null || body.isEmpty())
            return form;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.SigningStrategy;

/**
 * Part of the loopback stand-ins: checks a request's OAuth 1.0 HMAC-SHA1 signature by signing the
 * received request again with the consumer's (and token's) secret through signpost, the library
 * the client signs with.
 */
public class OAuthVerifier {
    /** The oauth_* values of the request's Authorization header. */
    public static Map<String, String> oauthParameters(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth "))
            return result;
        HttpParameters params = OAuth.oauthHeaderToParamsMap(header);
        for (String key : params.keySet())
            result.put(key, OAuth.percentDecode(params.getFirst(key)));
        return result;
    }

    public static boolean verify(HttpExchange exchange, byte[] body, String consumerKey, String consumerSecret,
                                 String token, String tokenSecret) {
        Map<String, String> oauth = oauthParameters(exchange);
        String given = oauth.get("oauth_signature");
        if (given == null || !consumerKey.equals(oauth.get("oauth_consumer_key")))
            return false;
        String[] computed = new String[1];
        DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
        consumer.setTokenWithSecret(token, tokenSecret);
        consumer.setSigningStrategy(new SigningStrategy() {
            @Override
            public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
                computed[0] = signature;
                return signature;
            }
        });
        try {
            consumer.sign(new Received(exchange, body));
        } catch (Exception e) {
            return false;
        }
        return given.equals(computed[0]);
    }

    private static class Received implements HttpRequest {
        private final HttpExchange exchange;
        private final byte[] body;

        Received(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
        }

        public String getMethod() {
            return exchange.getRequestMethod();
        }

        public String getRequestUrl() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String scheme = exchange.getHttpContext().getServer() instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http";
            return scheme + "://" + host + exchange.getRequestURI().toString();
        }

        /**
         * setRequestUrl and setHeader do nothing, unlike signpost's own request adapters, which
         * change the wrapped request. Signing therefore leaves the exchange as it was received,
         * and the new signature reaches verify only through the strategy that stores it in
         * computed.
         */
        public void setRequestUrl(String url) {
        }

        public void setHeader(String name, String value) {
        }

        public String getHeader(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public Map<String, String> getAllHeaders() {
            Map<String, String> headers = new HashMap<>();
            for (String name : exchange.getRequestHeaders().keySet())
                headers.put(name, exchange.getRequestHeaders().getFirst(name));
            return headers;
        }

        public InputStream getMessagePayload() {
            return new ByteArrayInputStream(body);
        }

        public String getContentType() {
            return exchange.getRequestHeaders().getFirst("Content-Type");
        }

        public Object unwrap() {
            return exchange;
        }
    }

}

/*
 * Exercises the signed request layer against a LoopbackServer whose SignInStandIn answers as the
 * sign-in platform, with one consumer key and secret and one account. Every helper enqueues one
 * asynchronous request and stores whatever its callback receives in an AtomicReference. It then
 * waits on that reference through answer, so each test reads as a straight sequence of calls.
 * checkUser signs in through User.Check and installs the endpoint, auth-data, security-token and
 * auth-token singletons that the OpenSocial MakeRequest and Payment calls depend on.
 */
package com.galratix.android;

import static org.junit.Assert.*;
import static testing.Await.await;


import com.android.volley.VolleyError;
import com.galratix.android.api.DmmApiSecurityToken;
import com.galratix.android.api.gamestore.DmmGameStoreConfig;
import com.galratix.android.api.mobile.DmmApiRequest;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.DmmMobileApiEndpoint;
import com.galratix.android.api.mobile.config.DmmConfigGetRequestCreateHelper;
import com.galratix.android.api.mobile.config.DmmConfigGetResponse;
import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiRequest;
import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;
import com.galratix.android.api.mobile.sandbox.login.DmmSandboxLoginRequestCreatedHelper;
import com.galratix.android.api.mobile.sandbox.login.DmmSandboxLoginResponse;
import com.galratix.android.api.mobile.user.check.DmmUserCheckRequestCreatedHelper;
import com.galratix.android.api.mobile.user.check.DmmUserCheckResponse;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestResponse;
import com.galratix.android.api.opensocial.payment.DmmPaymentItem;
import com.galratix.android.api.opensocial.payment.DmmPaymentParameter;
import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.api.opensocial.payment.DmmPaymentStatus;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.js.DmmJavascriptInterface;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.signature.DmmSigningStrategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import standin.LoopbackServer;
import standin.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private LoopbackServer server;
    private SignInStandIn platform;

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.forFixedHosts();
        platform = new SignInStandIn(server);
        platform.consumer("app-key", "app-secret");
        platform.account("player1", "pass1", "1", true);
        // DmmOAuthRequestQueue is process-wide and survives between tests, so it is only created
        // when none exists yet. It always signs with app-key and app-secret; tests change what the
        // platform expects instead of rebuilding the queue.
        if (DmmOAuthRequestQueue.getInstance() == null) {
            OAuthConsumer consumer = new DefaultOAuthConsumer("app-key", "app-secret");
            // The consumer signs with DmmSigningStrategy in place of the signpost default
            // strategy.
            consumer.setSigningStrategy(new DmmSigningStrategy());
            DmmOAuthRequestQueue.initializeInstance(consumer, HttpsURLConnection.getDefaultSSLSocketFactory(), true);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * Polls until the reference holds a non-null value and returns it. A callback that stored null
     * would not end the wait.
     */
    private static <T> T answer(AtomicReference<T> result) throws InterruptedException {
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * All three callbacks write to one reference, so a Volley or parser error also ends the wait.
     * The assertion then fails with that error's text as its message instead of throwing at the
     * cast.
     */
    private DmmApiResponse call(com.galratix.android.api.mobile.DmmApiRequestCreatedHelper helper) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        DmmApiRequest request = new DmmApiRequest(helper, new DmmApiRequest.Callback() {
            public void onSuccess(DmmApiResponse response) { result.set(response); }
            public void onVolleyError(VolleyError error) { result.set(error); }
            public void onParserError(Throwable throwable) { result.set(throwable); }
        });
        DmmOAuthRequestQueue.getInstance().add(request.getRequest());
        Object got = answer(result);
        assertTrue(String.valueOf(got), got instanceof DmmApiResponse);
        return (DmmApiResponse) got;
    }

    /**
     * Fetches the game-store configuration whose endpoint URLs feed the config, user-check and
     * user-st calls. A failure or cancel calls fail from inside the callback.
     */
    private DmmGameStoreConfig.Response storeConfig() throws Exception {
        AtomicReference<DmmGameStoreConfig.Response> result = new AtomicReference<>();
        new DmmGameStoreConfig(false, false).setCallback(new DmmGameStoreConfig.Callback() {
            public void onSuccess(DmmGameStoreConfig sender, DmmGameStoreConfig.Response response) { result.set(response); }
            public void onFailure(DmmGameStoreConfig sender, VolleyError error) { fail(String.valueOf(error)); }
            public void onCancel(DmmGameStoreConfig sender) { fail("cancelled"); }
        }).connectAsync();
        return answer(result);
    }

    @Test
    public void signedRequestIsVerifiedByTheServer() throws Exception {
        String configGet = storeConfig().getConfigGetEndpoint();
        // The queue's OAuth token is cleared before the config call; the other config calls in
        // this file do the same first.
        DmmOAuthRequestQueue.clearOAuthToken();
        assertTrue(call(new DmmConfigGetRequestCreateHelper(configGet, false)).isSuccess());

        // The platform now expects another secret while the queue still signs with app-secret, so
        // verification fails. The result comes back as a response with error number 401, not as a
        // Volley error, which is why call's type check still passes.
        platform.consumer("app-key", "another-secret");
        DmmApiResponse rejected = call(new DmmConfigGetRequestCreateHelper(configGet, false));
        assertFalse(rejected.isSuccess());
        assertEquals(401, rejected.getErrorNo());
    }

    @Test
    public void gameStoreConfigAndConfigGet() throws Exception {
        DmmGameStoreConfig.Response endpoints = storeConfig();
        assertEquals("https://api-gamestore.example/mobile/api/config", endpoints.getConfigGetEndpoint());
        assertEquals("https://api-gamestore.example/mobile/api/user/check", endpoints.getUserCheckEndpoint());
        assertEquals("https://api-gamestore.example/mobile/api/user/st", endpoints.getUserStEndpoint());

        DmmOAuthRequestQueue.clearOAuthToken();
        DmmConfigGetResponse config = (DmmConfigGetResponse) call(new DmmConfigGetRequestCreateHelper(endpoints.getConfigGetEndpoint(), false));
        assertEquals("127.0.0.1", config.getOpenSocialHost());
        assertEquals("0", config.getMaintenanceFlag());

        // After platform.maintenance, the next config answer carries flag "1" and the given
        // message instead of "0".
        platform.maintenance("down for a while");
        config = (DmmConfigGetResponse) call(new DmmConfigGetRequestCreateHelper(endpoints.getConfigGetEndpoint(), false));
        assertEquals("1", config.getMaintenanceFlag());
        assertEquals("down for a while", config.getMaintenanceMessage());
    }

    /**
     * Sends the sandbox login for application "app-1" through the same queue. The cast fails the
     * test if the outcome was an error rather than a sandbox response.
     */
    private DmmSandboxApiResponse sandboxLogin(String id, String password) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        DmmOAuthRequestQueue.getInstance().add(new DmmSandboxApiRequest(
                new DmmSandboxLoginRequestCreatedHelper(id, password, "app-1"), new DmmSandboxApiRequest.Callback() {
            public void onSuccess(DmmSandboxApiResponse response) { result.set(response); }
            public void onVolleyError(VolleyError error) { result.set(error); }
            public void onParserError(Throwable e) { result.set(e); }
        }).getRequest());
        return (DmmSandboxApiResponse) answer(result);
    }

    @Test
    public void sandboxLoginRequest() throws Exception {
        DmmSandboxLoginResponse ok = (DmmSandboxLoginResponse) sandboxLogin("player1", "pass1");
        assertTrue(ok.isSuccess());
        assertEquals(SignInStandIn.uniqueIdOf("player1"), ok.getUniqueId());
        assertTrue(ok.getSecureId().startsWith("secure-"));
        assertEquals("1", ok.getGrade());

        DmmSandboxApiResponse wrong = sandboxLogin("player1", "nope");
        assertFalse(wrong.isSuccess());
        // A wrong password still yields a response, not an error: isSuccess is false, error code
        // 100002 and a non-empty message.
        assertEquals(100002, wrong.getError().getErrorCode());
        assertFalse(wrong.getError().getErrorMessage().isEmpty());

        // An error status with a JSON body is parsed as the login's answer.
        server.route("sandbox-api.example/sp/api/android/", exchange -> LoopbackServer.send(exchange, 503,
                "{\"event\":false,\"error\":100003,\"exectime\":0.01,\"memory\":\"1MB\"}"));
        DmmSandboxApiResponse busy = sandboxLogin("player1", "pass1");
        assertTrue(busy instanceof DmmSandboxLoginResponse);
        assertEquals(100003, busy.getError().getErrorCode());
    }

    /**
     * onFailure stores the response too, so callers can inspect its kind; only a cancel fails the
     * test here.
     */
    private DmmOpenSocialResponse connect(DmmOpenSocialApi api) throws Exception {
        AtomicReference<DmmOpenSocialResponse> result = new AtomicReference<>();
        api.setCallback(new DmmOpenSocialCallback() {
            public void onSuccess(DmmOpenSocialApi a, DmmOpenSocialResponse r) { result.set(r); }
            public void onFailure(DmmOpenSocialApi a, DmmOpenSocialResponse r) { result.set(r); }
            public void onCancel(DmmOpenSocialApi a) { fail("cancelled"); }
        }).connectAsync();
        return answer(result);
    }

    /** Signs in through User.Check, as getOlgId does, and readies the OpenSocial endpoint. */
    private void checkUser() throws Exception {
        DmmGameStoreConfig.Response endpoints = storeConfig();
        DmmMobileApiEndpoint.createInstance(endpoints.getConfigGetEndpoint(), endpoints.getUserCheckEndpoint(), endpoints.getUserStEndpoint());
        DmmOpenSocialEndpoint.createInstance("https", "127.0.0.1", SignInStandIn.OPEN_SOCIAL_PATH);
        // The auth data and a cleared security token are what the later renewal works from. The
        // MakeRequest test swaps this auth data for an unknown user to make renewal fail.
        DmmAuthData.createInstance(SignInStandIn.uniqueIdOf("player1"), "secure-1");
        DmmOAuthRequestQueue.clearOAuthToken();
        DmmUserCheckResponse check = (DmmUserCheckResponse) call(new DmmUserCheckRequestCreatedHelper(
                endpoints.getUserCheckEndpoint(), SignInStandIn.uniqueIdOf("player1"), false));
        assertTrue(check.isSuccess());
        // The check's security token and OAuth token, secret and user id go into their singletons,
        // and the OpenSocial calls below rely on them.
        DmmApiSecurityToken.getInstance().updateSecurityToken(check.getSecurityToken());
        DmmApiAuthToken.clearInstance(); // the first token kept stays until cleared, as logout does
        DmmApiAuthToken.createInstance(check.getOAuthToken(), check.getOAuthTokenSecret(), check.getUserId());
    }

    private DmmMakeRequestResponse.CallbackResponse validate() throws Exception {
        return validate("player1");
    }

    /**
     * Posts user_id to the proxy with the validate path (gameid=9) as callback URL. Returns the
     * callback response pulled from the proxy's answer, or null when it carries none.
     */
    private DmmMakeRequestResponse.CallbackResponse validate(String user) throws Exception {
        DmmOpenSocialResponse response = connect(DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.MakeRequest)
                .addParameter(new DmmMakeRequestParameter().addPostData("user_id", user)
                        .setCallbackUrl("http://127.0.0.1" + SignInStandIn.VALIDATE_PATH + "?gameid=9")));
        return DmmMakeRequestResponse.getCallbackResponseData(response);
    }

    @Test
    public void makeRequestReachesTheGameServerThroughTheProxy() throws Exception {
        checkUser();
        DmmMakeRequestResponse.CallbackResponse answer = validate();
        assertEquals(200, answer.getCode());
        assertTrue(String.valueOf(answer.getBody()).contains("validate-player1-"));
        // platform.validations records each validation the game-server path received, one per
        // successful validate.
        assertEquals(1, platform.validations.size());
        // An id containing '+' and '&' must still pass through the posted data and validate with
        // code 200.
        platform.account("lucky+7&co", "", "2", true);
        assertEquals(200, validate("lucky+7&co").getCode());

        // Clearing the security token forces the layer to obtain a new one before the request.
        // Afterwards a token is stored again, and the validation count reaches 3: player1 twice
        // plus the '+&' user.
        DmmApiSecurityToken.getInstance().updateSecurityToken(null);
        answer = validate();
        assertEquals(200, answer.getCode());
        assertNotNull(DmmApiSecurityToken.getInstance().getSecurityToken());
        assertEquals(3, platform.validations.size());

        // An empty answer from the proxy carries no callback response.
        server.route("/gadgets/makeRequest", exchange -> LoopbackServer.send(exchange, 200, ""));
        assertNull(validate());

        // A security token that cannot be renewed fails the request.
        DmmAuthData.clearInstance();
        DmmAuthData.createInstance(SignInStandIn.uniqueIdOf("nobody"), "secure-1");
        DmmApiSecurityToken.getInstance().updateSecurityToken(null);
        AtomicReference<DmmOpenSocialResponse> failed = new AtomicReference<>();
        DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.MakeRequest)
                .addParameter(new DmmMakeRequestParameter().addPostData("user_id", "player1")
                        .setCallbackUrl("http://127.0.0.1" + SignInStandIn.VALIDATE_PATH + "?gameid=9"))
                .setCallback(new DmmOpenSocialCallback() {
                    public void onSuccess(DmmOpenSocialApi a, DmmOpenSocialResponse r) { failed.set(r); }
                    public void onFailure(DmmOpenSocialApi a, DmmOpenSocialResponse r) { failed.set(r); }
                    public void onCancel(DmmOpenSocialApi a) { fail("cancelled"); }
                }).connectAsync();
        assertEquals(DmmOpenSocialResponse.Kind.Failure, answer(failed).getKind());
        assertEquals(3, platform.validations.size());
    }

    /**
     * Two items at unit price 120 make a total of 240, which the transaction URL must end with in
     * paymentApiCreatesAPayment.
     */
    private static DmmOpenSocialApi payment() {
        return DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment)
                .setMethod(DmmOpenSocialApi.Method.Post)
                .setRequestType(DmmOpenSocialApi.RequestType.Request)
                .setGuid(DmmOpenSocialApi.Guid.Me)
                .setSelector(DmmOpenSocialApi.Selector.Self)
                .addParameter(new DmmPaymentParameter().setMessage("gems").addItem(new DmmPaymentItem()
                        .setId("gem-10").setName("10 gems").setDescription("gems").setImageUrl("https://127.0.0.1/gem.png")
                        .setUnitPrice(120).setQuantity(2)));
    }

    /** Holds the first request to the route, cancels it, and sees the next one through. */
    private void cancellingLetsTheNextOneRun(String route, Supplier<DmmOpenSocialApi> request) throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first request to the route counts down asked, blocks until release, then answers
        // 503. Any later request finds asked at zero and gets 200 "{}" at once.
        server.route(route, exchange -> {
            if (asked.getCount() == 0) {
                LoopbackServer.send(exchange, 200, "{}");
                return;
            }
            asked.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            LoopbackServer.send(exchange, 503, "");
        });
        AtomicReference<Boolean> cancelled = new AtomicReference<>();
        DmmOpenSocialApi held = request.get().setCallback(new DmmOpenSocialCallback() {
            public void onSuccess(DmmOpenSocialApi a, DmmOpenSocialResponse r) { cancelled.set(false); }
            public void onFailure(DmmOpenSocialApi a, DmmOpenSocialResponse r) { cancelled.set(false); }
            public void onCancel(DmmOpenSocialApi a) { cancelled.set(true); }
        });
        held.connectAsync();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // After 300 ms another thread cancels the held request while this thread waits in connect
        // for a second one. The second request must succeed and the held one's callback must
        // report a cancel, showing that cancelling frees the way for the next request.
        new Thread(() -> {
            try {
                Thread.sleep(300); // the next request is waiting for the held one by then
            } catch (InterruptedException ignored) {
            }
            held.cancel();
        }).start();
        try {
            assertEquals(DmmOpenSocialResponse.Kind.Success, connect(request.get()).getKind());
            assertTrue(answer(cancelled));
        } finally {
            // Released in a finally block so the handler thread blocked in release.await always
            // returns, even when an assertion above fails.
            release.countDown();
        }
    }

    @Test
    public void cancellingARequestLetsTheNextOneRun() throws Exception {
        checkUser();
        // The same hold-cancel-retry sequence is run for the payment path and then for the
        // makeRequest path.
        cancellingLetsTheNextOneRun(SignInStandIn.OPEN_SOCIAL_PATH + "/payment/", NetworkLayerTest::payment);
        cancellingLetsTheNextOneRun("/gadgets/makeRequest", () -> DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.MakeRequest)
                .addParameter(new DmmMakeRequestParameter().addPostData("user_id", "player1")
                        .setCallbackUrl("http://127.0.0.1" + SignInStandIn.VALIDATE_PATH + "?gameid=9")));
    }

    @Test
    public void paymentApiCreatesAPayment() throws Exception {
        checkUser();
        DmmOpenSocialResponse response = connect(payment());
        DmmPaymentResponse payment = new DmmPaymentResponse(response);
        assertTrue(payment.isSuccess());
        assertTrue(payment.getPaymentId().startsWith("payment-"));
        assertEquals(DmmPaymentStatus.Created, payment.getStatus());
        assertTrue(payment.getTransactionUrl().contains(payment.getPaymentId()));
        assertTrue(payment.getTransactionUrl().endsWith("total=240"));
        // A PUT is signed as a PUT.
        assertTrue(new DmmPaymentResponse(connect(payment().setMethod(DmmOpenSocialApi.Method.Put))).isSuccess());
    }

    @Test
    public void javascriptBridgeHandsParsedParametersToTheCommand() {
        DmmJavascriptInterface bridge = new DmmJavascriptInterface();
        Map<String, Object> got = new HashMap<>();
        // A command registered in getCommandMap receives its name and the parsed JSON parameters
        // as a map. The number 2 arrives as an Integer equal to 2. The call naming "unknown" must
        // leave got untouched, so order stays "o-1".
        bridge.getCommandMap().put("close", (command, params) -> { got.putAll(params); got.put("command", command); });
        bridge.executeCommand("close", "{\"order\":\"o-1\",\"count\":2}");
        bridge.executeCommand("unknown", "{\"order\":\"o-2\"}");
        assertEquals("close", got.get("command"));
        assertEquals("o-1", got.get("order"));
        assertEquals(2, got.get("count"));
    }
}

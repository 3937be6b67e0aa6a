/*
 * Covers the SDK in sandbox mode against the local platform: initialization, configure, the
 * typed-in login screen, token calls, getOlgId validation, profile registration, the payment
 * screen and the linkage activity. setUp clears the DmmOlgId singleton by reflection so
 * initializeSDK builds a fresh instance with the sandbox keys, then logs out. The platform holds
 * two accounts, player1 and newbie, which differ in their last flag. Most tests call configure and
 * logIn first, since getOlgId reports NotConfigure without configure and the token calls report
 * REQUIRE_LOGIN without a login.
 */
package com.galratix.android.sdk.olgid;

import static org.junit.Assert.*;
import static testing.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.js.DmmJavascriptInterface;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.sdk.olgid.app.DmmGamePlayerLinkageActivity;
import com.galratix.android.sdk.olgid.app.auth.sandbox.DmmOlgIdSandboxLoginActivity;
import com.galratix.android.sdk.olgid.app.fragment.DmmOlgIdBaseWebViewFragment;
import com.galratix.android.sdk.olgid.app.payment.DmmPaymentActivity;
import com.galratix.android.sdk.olgid.app.profile.register.DmmOlgIdProfileRegisterWebViewActivity;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.tencent.baiye.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import standin.LoopbackServer;
import standin.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class SandboxSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private SignInStandIn platform;
    private DmmOlgId sdk;

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.forFixedHosts();
        platform = new SignInStandIn(server);
        platform.consumer("sandbox-key", "sandbox-secret");
        platform.account("player1", "pass1", "2", true);
        platform.account("newbie", "pass2", "2", false);
        // Clearing sInstance first lets initializeSDK build a new instance with these settings for
        // each test.
        ReflectionHelpers.setStaticField(DmmOlgId.class, "sInstance", null);
        DmmOlgId.initializeSDK(context, "app-1", "sandbox-key", "sandbox-secret", "", "", null, null, "sandbox");
        sdk = DmmOlgId.getInstance();
        sdk.logout();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * A plain started Activity from which the SDK can launch its screens for result.
     */
    private static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls until configure answers, then requires exactly one entry, "success".
     */
    private void configure() throws Exception {
        List<String> result = new ArrayList<>();
        sdk.configure(OlgIdCalls.configureCallback(result));
        await(() -> !result.isEmpty());
        assertEquals(List.of("success"), result);
    }

    /** Logs in through the sandbox login screen as the player would. */
    private DmmOlgIdSandboxLoginActivity typeLogin(String id, String password) throws Exception {
        Activity game = game();
        assertTrue(sdk.login(game));
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        // In sandbox mode login must open the sandbox login activity rather than the WebView
        // screen used in release mode.
        assertEquals(DmmOlgIdSandboxLoginActivity.class.getName(), started.getComponent().getClassName());
        DmmOlgIdSandboxLoginActivity screen = Robolectric.buildActivity(DmmOlgIdSandboxLoginActivity.class, started).setup().get();
        View form = screen.getSupportFragmentManager().getFragments().get(0).getView();
        ((EditText) form.findViewById(R.id.dmm_olgid_sdk_sandbox_login_id)).setText(id);
        ((EditText) form.findViewById(R.id.dmm_olgid_sdk_sandbox_login_password)).setText(password);
        // Returns right after the click, so callers can look for the error text or wait for the
        // screen to finish.
        form.findViewById(R.id.dmm_olgid_sdk_sandbox_login_button).performClick();
        return screen;
    }

    private void logIn() throws Exception {
        DmmOlgIdSandboxLoginActivity screen = typeLogin("player1", "pass1");
        await(screen::isFinishing);
    }

    @Test
    public void initializeMakesTheAgentAndQueueOrRejectsAMissingFilter() throws Exception {
        DmmOlgIdImpl impl = DmmOlgIdImpl.getInstance();
        assertTrue(sdk.isSandbox());
        assertTrue(impl.getAuthAgent() instanceof DmmOlgIdSandboxAuthAgent);
        assertNotNull(DmmOAuthRequestQueue.getInstance());
        // writeObject throws NotSerializableException unless the setting and everything it holds
        // can be serialized.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(impl.getSetting());

        ReflectionHelpers.setStaticField(DmmOlgId.class, "sInstance", null);
        assertThrows(DmmOlgIdInitializeException.class, () -> DmmOlgId.initializeSDK(context, "app-1", "key", "secret",
                "client", "client-secret", "otherapp://auth", null, "release"));

        // An application that overrides isEmulator starts the SDK as an emulator build.
        DmmOlgIdApplication emulatorApp = new DmmOlgIdApplication() {
            protected boolean isUseConfigurationXML() { return false; }
            protected int getConfigurationXMLResourceID() { return 0; }
            protected String getApplicationID() { return "app-1"; }
            protected String getConsumerKey() { return "key"; }
            protected String getConsumerSecret() { return "secret"; }
            protected String getClientID() { return "client"; }
            protected String getClientSecret() { return "client-secret"; }
            protected String getRedirectURL() { return null; }
            protected boolean isEmulator() { return true; }
        };
        // attachBaseContext is protected in ContextWrapper, so it is called by reflection to give
        // the anonymous application a base context before onCreate. onCreate then starts the SDK
        // from the overridden getters, with isEmulator returning true.
        ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, emulatorApp, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, context));
        emulatorApp.onCreate();
        assertTrue(DmmOlgIdImpl.getInstance().getSetting().isEmulator());
        ReflectionHelpers.setStaticField(DmmOlgId.class, "sInstance", null);

        // Looks up the XML configuration by resource name. The setting read from it must match the
        // first instance's application ID, key and secret and be sandbox, while coming from a new
        // instance.
        int xml = context.getResources().getIdentifier("olgid_sandbox_config", "xml", context.getPackageName());
        DmmOlgId.initializeSDK(context, xml);
        DmmOlgIdSetting fromXml = DmmOlgIdImpl.getInstance().getSetting();
        assertNotSame(impl, DmmOlgId.getInstance());
        assertEquals(impl.getSetting().getApplicationID(), fromXml.getApplicationID());
        assertEquals(impl.getSetting().getConsumerKey(), fromXml.getConsumerKey());
        assertEquals(impl.getSetting().getConsumerSecret(), fromXml.getConsumerSecret());
        assertTrue(fromXml.isSandbox());
    }

    @Test
    public void configureFillsTheEndpointsOrReportsMaintenance() throws Exception {
        configure();
        // After configure, the register-profile URL and the OpenSocial endpoint both come from the
        // configuration answer.
        assertEquals("https://api-gamestore.example" + SignInStandIn.PROFILE_PAGE,
                DmmOlgIdImpl.getInstance().getEndpoint().getRegisterProfileURL());
        assertEquals("https://127.0.0.1" + SignInStandIn.OPEN_SOCIAL_PATH, DmmOpenSocialEndpoint.getInstance().getEndpoint());

        // Under maintenance, configure fails at the Configuration progress with kind Maintenance.
        // With a changed secret the refused request is reported as Unknown.
        platform.maintenance("closed");
        List<String> result = new ArrayList<>();
        sdk.configure(OlgIdCalls.configureCallback(result));
        await(() -> !result.isEmpty());
        assertEquals(List.of("Configuration Maintenance"), result);

        // A refused configuration request is reported too.
        platform.consumer("sandbox-key", "another-secret");
        result.clear();
        sdk.configure(OlgIdCalls.configureCallback(result));
        await(() -> !result.isEmpty());
        assertEquals(List.of("Configuration Unknown"), result);
    }

    @Test
    public void sandboxLoginScreen() throws Exception {
        // A wrong password shows text containing 100002 in red, keeps the screen open and leaves
        // the SDK signed out.
        DmmOlgIdSandboxLoginActivity wrong = typeLogin("player1", "wrong");
        TextView announce = wrong.findViewById(R.id.dmm_olgid_sdk_sandbox_login_announce);
        await(() -> announce.getText().length() > 0);
        assertTrue(announce.getText().toString().contains("100002"));
        assertEquals(Color.RED, announce.getCurrentTextColor());
        assertFalse(wrong.isFinishing());
        assertFalse(sdk.isLoggedIn());

        DmmOlgIdSandboxLoginActivity right = typeLogin("player1", "pass1");
        await(right::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        assertTrue(sdk.isLoggedIn());
        assertEquals(SignInStandIn.uniqueIdOf("player1"), sdk.getUniqueID());
    }

    /**
     * All three calls go out before any wait and share one list, so the expected list also checks
     * the order of the answers.
     */
    private List<String> tokenCalls() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        DmmOlgIdAccessTokenCallback callback = OlgIdCalls.tokenCallback(calls);
        sdk.publishInternalSession(callback);
        sdk.updateAccessToken(callback);
        sdk.extendAccessTokenExpiration(callback);
        await(() -> calls.size() == 3);
        return calls;
    }

    @Test
    public void sessionAndTokensAsTheSandboxAgentAnswers() throws Exception {
        // Before login every call reports REQUIRE_LOGIN. After login, publish and extend succeed
        // and update answers NO_NEED_UPDATE.
        assertEquals(List.of("PUBLISH_INT_SESSION REQUIRE_LOGIN", "UPDATE_ACCESS_TOKEN REQUIRE_LOGIN",
                "EXTEND_ACCESS_TOKEN REQUIRE_LOGIN"), tokenCalls());
        logIn();
        assertEquals(List.of("PUBLISH_INT_SESSION ok", "UPDATE_ACCESS_TOKEN NO_NEED_UPDATE", "EXTEND_ACCESS_TOKEN ok"), tokenCalls());
    }

    @Test
    public void getOlgIdValidatesTheUserWithTheGameServer() throws Exception {
        logIn();
        // Being logged in is not enough: getOlgId fails with NotConfigure until configure has
        // succeeded.
        assertEquals(DmmOlgIdResult.ErrorKind.NotConfigure, OlgIdCalls.getOlgId(sdk).getErrorKind());

        configure();
        DmmOlgIdResult result = OlgIdCalls.getOlgId(sdk);
        assertTrue(result.isSuccess());
        assertEquals("player1", result.getOlgId());
        assertEquals(200, result.getCallbackStatusCode());
        assertTrue(String.valueOf(result.getCallbackResponseBody()).contains("validate-player1-"));
    }

    /**
     * configure runs first because registerProfile opens the URL that configure fills in.
     */
    private ActivityController<DmmOlgIdProfileRegisterWebViewActivity> openProfileRegistration() throws Exception {
        configure();
        Activity game = game();
        sdk.registerProfile(game);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DmmOlgIdProfileRegisterWebViewActivity.class, started).setup();
    }

    @Test
    public void profileRegistrationScreen() throws Exception {
        // newbie gets the profile page loaded in the WebView. player1, logged in next, gets a
        // dialog whose dismissal finishes with RESULT_CODE_REGISTER_PROFILE_NG and an
        // already-registered extra of 0.
        DmmOlgIdSandboxLoginActivity screen = typeLogin("newbie", "pass2");
        await(screen::isFinishing);
        DmmOlgIdProfileRegisterWebViewActivity unregistered = openProfileRegistration().get();
        await(() -> !unregistered.getSupportFragmentManager().getFragments().isEmpty());
        Fragment page = unregistered.getSupportFragmentManager().getFragments().get(0);
        WebView webView = page.getView().findViewById(R.id.dmm_olgid_sdk_webview);
        assertEquals("https://api-gamestore.example" + SignInStandIn.PROFILE_PAGE, shadowOf(webView).getLastLoadedUrl());

        sdk.logout();
        logIn();
        DmmOlgIdProfileRegisterWebViewActivity registered = openProfileRegistration().get();
        await(() -> !registered.getSupportFragmentManager().getFragments().isEmpty());
        DialogFragment dialog = (DialogFragment) registered.getSupportFragmentManager().getFragments().get(0);
        dialog.dismiss();
        await(registered::isFinishing);
        assertEquals(DmmOlgId.RESULT_CODE_REGISTER_PROFILE_NG, shadowOf(registered).getResultCode());
        assertEquals(0, shadowOf(registered).getResultIntent().getIntExtra(DmmOlgId.RESULT_INTENT_KEY_REGISTER_PROFILE_ALREADY_REGISTERED, -1));

        // A check answered while the screen is in the background shows its dialog once the
        // screen is back.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger checks = new AtomicInteger();
        // The first user check blocks until release and every check then answers 503. The screen
        // is paused and stopped while that answer is pending.
        server.route("api-gamestore.example" + SignInStandIn.MOBILE_API + "/user/check", exchange -> {
            if (checks.incrementAndGet() == 1) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            LoopbackServer.send(exchange, 503, "");
        });
        ActivityController<DmmOlgIdProfileRegisterWebViewActivity> controller = openProfileRegistration();
        await(() -> checks.get() == 1);
        controller.pause().stop();
        release.countDown();
        // Twenty-five rounds of 40 ms looper idling plus a real 40 ms sleep let the delayed answer
        // arrive and be handled while the screen is stopped. No fragment may appear until the
        // screen is started and resumed.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
        }
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
        controller.start().resume();
        await(() -> !controller.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    private ActivityController<DmmPaymentActivity> openPayment(List<String> calls) throws Exception {
        // The payment callback records each outcome, and all four screens below report to the same
        // list.
        sdk.setPaymentCallback(new DmmPaymentCallback() {
            public void onError(String orderId, ErrorCode code) { calls.add("error " + orderId + " " + code); }
            public void onCancel(String orderId) { calls.add("cancel " + orderId); }
            public void onClose(String orderId) { calls.add("close " + orderId); }
        });
        Activity game = game();
        // openPaymentConfirmView must return true and start the payment activity with a plain
        // start, not for a result.
        assertTrue(sdk.openPaymentConfirmView(game, "order-1", "https://127.0.0.1/payment/confirm?paymentId=order-1"));
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(DmmPaymentActivity.class, started).setup();
    }

    private static DmmOlgIdBaseWebViewFragment page(FragmentActivity activity) {
        return (DmmOlgIdBaseWebViewFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** The bridge that the page's script calls, as the WebView holds it. */
    private static DmmJavascriptInterface bridge(FragmentActivity activity) {
        // Reads the interface registered on the page's WebView under JAVASCRIPT_INTERFACE_NAME, so
        // commands are executed as the page's script would call them.
        WebView webView = page(activity).getView().findViewById(R.id.dmm_olgid_sdk_webview);
        return (DmmJavascriptInterface) shadowOf(webView).getJavascriptInterface(DmmOlgIdBaseWebViewFragment.JAVASCRIPT_INTERFACE_NAME);
    }

    @Test
    public void paymentScreenReportsCloseErrorAndCancel() throws Exception {
        logIn();
        configure();
        List<String> calls = new ArrayList<>();
        DmmPaymentActivity closing = openPayment(calls).get();
        WebView webView = page(closing).getView().findViewById(R.id.dmm_olgid_sdk_webview);
        assertEquals("https://127.0.0.1/payment/confirm?paymentId=order-1", shadowOf(webView).getLastLoadedUrl());
        // The close command finishes the screen and reports "close order-1".
        bridge(closing).executeCommand("close", "{}");
        await(closing::isFinishing);

        DmmPaymentActivity failing = openPayment(calls).get();
        // Error code 100 finishes the screen and reports ORDER_INFORMATION for the order.
        bridge(failing).executeCommand("error", "{\"error_code\":100}");
        await(failing::isFinishing);

        // Not logged in: the session is issued again, the page reloads and its close is reported.
        DmmPaymentActivity reloaded = openPayment(calls).get();
        bridge(reloaded).executeCommand("error", "{\"error_code\":510}");
        // Idling runs the reload posted after error 510; the screen must still be open and nothing
        // reported yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reloaded.isFinishing());
        bridge(reloaded).executeCommand("close", "{}");
        await(reloaded::isFinishing);

        // The back button reports a cancel, completing the expected order: close, error, close,
        // cancel.
        openPayment(calls).get().onBackPressed();
        assertEquals(List.of("close order-1", "error order-1 ORDER_INFORMATION", "close order-1", "cancel order-1"), calls);
    }

    @Test
    public void linkageScreenStoresTheSandboxIdsAndStartsTheGame() {
        // The sandbox ids come as string extras, with is_sandbox as the string "true". The
        // activity must finish during create, start MainActivity and leave the SDK logged in with
        // the passed unique and secure ids.
        Intent intent = new Intent(context, DmmGamePlayerLinkageActivity.class)
                .putExtra("is_sandbox", "true")
                .putExtra("sandbox_unique_id", "unique-linked")
                .putExtra("sandbox_secure_id", "secure-linked")
                .putExtra("sandbox_user_id", "linked");
        DmmGamePlayerLinkageActivity linkage = Robolectric.buildActivity(DmmGamePlayerLinkageActivity.class, intent).create().get();
        assertTrue(linkage.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(linkage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sdk.isLoggedIn());
        assertEquals("unique-linked", sdk.getUniqueID());
        assertEquals("secure-linked", sdk.getSecureID());
    }
}

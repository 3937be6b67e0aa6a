/*
 * Runs the sign-in SDK in release mode, where login happens in a WebView page and a GatewayStandIn
 * hands out codes and tokens. setUp initializes DmmOlgId with the release keys, client id "baiye"
 * and the redirect URL, then logs out so every test starts signed out. logIn opens the login
 * activity from a plain Activity and gives the WebView client a redirect carrying the gateway's
 * code for a user. It then waits for RESULT_OK, and the token, page-view and logout checks build
 * on that signed-in state.
 */
package com.galratix.android.sdk.olgid;

import static org.junit.Assert.*;
import static testing.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.galratix.doa.DOAAgent;
import com.galratix.doa.login.fragment.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.GatewayStandIn;
import standin.LoopbackServer;
import standin.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReleaseSdkTest {
    private static final String REDIRECT = "comtencentbaiye://auth";
    private LoopbackServer server;
    private GatewayStandIn gateway;
    private SignInStandIn platform;
    private DmmOlgId sdk;

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.forFixedHosts();
        gateway = new GatewayStandIn(server, "baiye", "baiye-secret");
        platform = new SignInStandIn(server);
        platform.consumer("release-key", "release-secret");
        DmmOlgId.initializeSDK(RuntimeEnvironment.getApplication(), "app-1", "release-key", "release-secret",
                "baiye", "baiye-secret", REDIRECT, null, "release");
        sdk = DmmOlgId.getInstance();
        // Logging out here gives every test a signed-out SDK, whatever an earlier test left
        // behind.
        sdk.logout();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * sdk.login must return true and start an activity for result. Robolectric does not start it
     * by itself, so the recorded intent is built into the login activity here.
     */
    private DmmOlgIdAuthFragmentActivity openLogin() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(sdk.login(game));
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DmmOlgIdAuthFragmentActivity.class, started).setup().get();
    }

    private void logIn(String user) throws Exception {
        DmmOlgIdAuthFragmentActivity screen = openLogin();
        // Idling the main looper lets the login fragment attach and create its view before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) screen.getSupportFragmentManager().getFragments().get(0);
        WebView webView = (WebView) login.getView();
        // The page loaded first must address the gateway with client_id=baiye.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("client_id=baiye"));
        // Hands the WebView client the redirect URL with a code, as the page would after sign-in,
        // so the screen can exchange the code and finish.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT + "?code=" + gateway.codeFor(user));
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void releaseLoginScreenSignsInOrCancels() throws Exception {
        DmmOlgIdAuthFragmentActivity cancelled = openLogin();
        // The cancel button finishes the screen with RESULT_CANCELED and leaves the SDK signed
        // out.
        cancelled.findViewById(R.id.dmm_olgid_sdk_fragment_activity_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(sdk.isLoggedIn());

        logIn("player7");
        assertTrue(sdk.isLoggedIn());
        assertEquals("player7", DOAAgent.getInstance().getUserId());
    }

    @Test
    public void sessionAndTokensGoThroughTheGateway() throws Exception {
        logIn("player8");
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        DmmOlgIdAccessTokenCallback callback = OlgIdCalls.tokenCallback(calls);
        // One callback records every token call, and each await waits for the list to grow by one
        // entry.
        sdk.publishInternalSession(callback);
        await(() -> calls.size() == 1);
        assertEquals(SignInStandIn.uniqueIdOf("player8"), sdk.getUniqueID());

        sdk.updateAccessToken(callback);
        await(() -> calls.size() == 2);
        String token = DOAAgent.getInstance().getAccessToken();
        // The first update answers NO_NEED_UPDATE for the fresh token. After the expiration is
        // saved 600 seconds ahead, the next update replaces the token, which the order checked
        // below confirms.
        DOAAgent.getInstance().saveAccessTokenExpiration(String.valueOf(System.currentTimeMillis() / 1000 + 600));
        sdk.updateAccessToken(callback);
        await(() -> calls.size() == 3);
        assertNotEquals(token, DOAAgent.getInstance().getAccessToken());

        sdk.extendAccessTokenExpiration(callback);
        await(() -> calls.size() == 4);
        assertEquals(List.of("PUBLISH_INT_SESSION ok", "UPDATE_ACCESS_TOKEN NO_NEED_UPDATE", "UPDATE_ACCESS_TOKEN ok",
                "EXTEND_ACCESS_TOKEN ok"), calls);
    }

    @Test
    public void getOlgIdSendsThePageViewAndLogoutClearsTheLogin() throws Exception {
        platform.account("player9", "pass9", "2", true);
        logIn("player9");
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        sdk.publishInternalSession(OlgIdCalls.tokenCallback(calls));
        sdk.configure(OlgIdCalls.configureCallback(calls));
        await(() -> calls.size() == 2);
        assertEquals("player9", OlgIdCalls.getOlgId(sdk).getOlgId());
        // The page view is sent asynchronously, so its arrival is polled before its URL is
        // checked.
        await(() -> !platform.pageViews.isEmpty());
        assertTrue(platform.pageViews.get(0).startsWith("https:"));
        assertTrue(platform.pageViews.get(0).contains("app_id=app-1"));
        assertTrue(platform.pageViews.get(0).contains("user_id=player9"));

        // A cookie is set first so that logout's clearing of cookies can be observed.
        CookieManager.getInstance().setCookie("https://api-gamestore.example", "session=player9");
        sdk.logout();
        assertFalse(sdk.isLoggedIn());
        // Logout must leave an empty access token, no DmmApiAuthToken instance and no cookies.
        assertEquals("", DOAAgent.getInstance().getAccessToken());
        assertNull(DmmApiAuthToken.getInstance());
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}

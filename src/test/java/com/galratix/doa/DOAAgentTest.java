/*
 * Tests the login agent under Robolectric against a local token gateway, covering web login, token
 * refresh, session ids, SDK registration and logout. Each test gets a fresh server, gateway and
 * agent singleton from setUp, drives a login or token call, then checks what the agent stored and
 * what the gateway counted. Async agent calls report through ApiCallBack, and the helpers put the
 * result into an AtomicReference and poll it with await. The web flows are simulated by calling
 * the WebView's client with a redirect URI that carries a code the gateway issued.
 */
package com.galratix.doa;

import static org.junit.Assert.*;
import static testing.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;

import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.common.ApiErrorEnum;
import com.galratix.doa.common.DOADefine;
import com.galratix.doa.common.Environment;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.login.activity.DOALoginActivity;
import com.galratix.doa.login.webview.LoginWebViewClient;
import com.galratix.doa.login.fragment.LoginFragment;
import com.galratix.doa.register.fragment.RegisterFragment;
import com.tencent.baiye.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import standin.GatewayStandIn;
import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class DOAAgentTest {
    /**
     * Redirect URI handed to the agent; tests append "?code=..." to it to imitate the browser's
     * callback, and the login page must carry it as redirect_uri.
     */
    private static final String REDIRECT = "comtencentbaiye://auth";
    /**
     * Replaced in setUp and stopped in tearDown, so no test sees another's server.
     */
    private LoopbackServer server;
    /**
     * Issues an authorization code per user, maps access tokens back to users and counts token
     * requests in tokenRequests.
     */
    private GatewayStandIn gateway;
    private DOAAgent agent;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so codes and counters start empty.
        server = LoopbackServer.forFixedHosts();
        // Same client id and secret as the agent is given below.
        gateway = new GatewayStandIn(server, "baiye", "baiye-secret");
        // Clears the private static singleton; without this getInstance would return the agent of
        // an earlier test, with its tokens and configuration.
        ReflectionHelpers.setStaticField(DOAAgent.class, "INSTANCE", null);
        Context context = RuntimeEnvironment.getApplication();
        // PRODUCTION is why the login page is expected under BASIC_LOGIN_URL_COM over https.
        agent = DOAAgent.getInstance(context, REDIRECT, "baiye", "baiye-secret", Environment.PRODUCTION);
    }

    @After
    public void tearDown() {
        server.stop();
    }


    private static WebView loginWebView(Activity activity) {
        // The login activity shows one fragment whose root view is the WebView; get(0) throws if
        // no fragment is attached.
        return (WebView) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0).getView();
    }

    /**
     * Logs in without any screen by exchanging a fresh gateway code; it waits for either callback,
     * so a failed login is not caught here.
     */
    private void logIn(String user) throws Exception {
        AtomicReference<ApiResult> result = new AtomicReference<>();
        agent.publishToken(callback(result), gateway.codeFor(user));
        await(() -> result.get() != null);
    }

    private static ApiCallBack callback(AtomicReference<ApiResult> result) {
        return new ApiCallBack() {
            public void onSuccess(ApiResult r) { result.set(r); }
            // A null failure result is replaced by an empty one so that await still ends;
            // otherwise the reference would stay null until await gives up.
            public void onFailed(ApiResult r) { result.set(r == null ? new ApiResult() : r); }
        };
    }

    @Test
    public void webLoginExchangesTheCodeAndReportsOk() throws Exception {
        // setup() runs create, start and resume, so the fragment exists and the login page is
        // already loaded.
        DOALoginActivity activity = Robolectric.buildActivity(DOALoginActivity.class).setup().get();
        WebView webView = loginWebView(activity);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.toString().startsWith(DOADefine.BASIC_LOGIN_URL_COM));
        assertEquals("https", page.getScheme());
        assertEquals("baiye", page.getQueryParameter("client_id"));
        assertEquals(REDIRECT, page.getQueryParameter("redirect_uri"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the client consumes the redirect instead of loading it; the code exchange
        // then runs asynchronously, hence the wait for finishing.
        assertTrue(client.shouldOverrideUrlLoading(webView, REDIRECT + "?code=" + gateway.codeFor("user-1")));
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("user-1", agent.getUserId());
        assertEquals("user-1", gateway.userOfAccessToken(agent.getAccessToken()));
        assertEquals(2, gateway.tokenRequests.get()); // the code exchange, then the extension
    }

    @Test
    public void webLoginReportsRegistrationAndGatewayErrors() throws Exception {
        DOALoginActivity activity = Robolectric.buildActivity(DOALoginActivity.class).setup().get();
        WebView webView = loginWebView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The registration link ends the activity synchronously with RESULT_CANCELED and no result
        // intent, so no await is needed.
        client.shouldOverrideUrlLoading(webView, LoginWebViewClient.REGISTER_USER_URL_COM);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        DOALoginActivity second = Robolectric.buildActivity(DOALoginActivity.class).setup().get();
        WebView secondView = loginWebView(second);
        // "unknown" is a code the gateway never issued, so the exchange fails and the error code
        // comes back in the result intent.
        shadowOf(secondView).getWebViewClient().shouldOverrideUrlLoading(secondView, REDIRECT + "?code=unknown");
        await(second::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertEquals("E210006", shadowOf(second).getResultIntent().getStringExtra("error_code"));
        // A failed exchange leaves the access token as an empty string, not null.
        assertEquals("", agent.getAccessToken());
    }

    @Test
    public void updateAccessTokenRefreshesOnlyNearExpiry() throws Exception {
        // Before any login there is no expiration: the refresh is asked for and refused.
        AtomicReference<ApiResult> result = new AtomicReference<>();
        agent.updateAccessToken(callback(result), null);
        await(() -> result.get() != null);
        // Result code "0" means success in every check of this class.
        assertNotEquals("0", result.get().getResultCode());

        logIn("user-2");
        String first = agent.getAccessToken();
        int requests = gateway.tokenRequests.get();
        result.set(null);
        // Just after login the token is far from expiry, so the callback runs before the call
        // returns with "0" and the gateway sees no extra request.
        agent.updateAccessToken(callback(result), null);
        assertEquals("0", result.get().getResultCode());
        assertEquals(requests, gateway.tokenRequests.get());

        // Expiration is kept as epoch seconds; now plus 600 s counts as near expiry, so the next
        // call fetches a new token whose expiry lies more than an hour ahead.
        agent.saveAccessTokenExpiration(String.valueOf(System.currentTimeMillis() / 1000 + 600));
        result.set(null);
        agent.updateAccessToken(callback(result), null);
        await(() -> result.get() != null);
        assertEquals("0", result.get().getResultCode());
        assertNotEquals(first, agent.getAccessToken());
        assertEquals("user-2", gateway.userOfAccessToken(agent.getAccessToken()));
        assertEquals("openid", agent.getAccessTokenScope());
        assertTrue(Long.parseLong(agent.getAccessTokenExpiration()) > System.currentTimeMillis() / 1000 + 3600);

        agent.saveAccessTokenExpiration(String.valueOf(System.currentTimeMillis() / 1000 + 600));
        result.set(null);
        // Extending from the same near-expiry state also pushes expiry past now plus 3600 s.
        agent.extendAccessTokenExpiration(callback(result));
        await(() -> result.get() != null);
        assertEquals("0", result.get().getResultCode());
        assertTrue(Long.parseLong(agent.getAccessTokenExpiration()) > System.currentTimeMillis() / 1000 + 3600);
    }

    @Test
    public void publishDmmSessionIdStoresTheUsersIds() throws Exception {
        logIn("user-3");
        AtomicReference<ApiResult> result = new AtomicReference<>();
        // An access token the gateway does not know is refused.
        agent.publishDmmSessionId(callback(result), "access-unknown");
        await(() -> result.get() != null);
        assertNotEquals("0", result.get().getResultCode());

        result.set(null);
        agent.publishDmmSessionId(callback(result), agent.getAccessToken());
        await(() -> result.get() != null);
        assertEquals("0", result.get().getResultCode());
        // The gateway derives the unique id from the user, here "unique-user-3".
        assertEquals("unique-user-3", agent.getUniqueId());
        assertTrue(agent.getSecureId().startsWith("secure-"));
    }

    /** The SDK's sign-in screen, opened with the intent given and its page shown. */
    private static DmmOlgIdAuthFragmentActivity authScreen(Intent intent) {
        // Idling the main looper runs posted work such as fragment transactions and the page load
        // before the screen is inspected.
        DmmOlgIdAuthFragmentActivity screen = Robolectric.buildActivity(DmmOlgIdAuthFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void webRegistration() throws Exception {
        // Initializes the SDK with the same client id, secret and redirect URI as the agent.
        DmmOlgId.initializeSDK(RuntimeEnvironment.getApplication(), "app-1", "release-key", "release-secret",
                "baiye", "baiye-secret", REDIRECT, null, "release");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // registerUser starts the sign-in screen for a result; the test opens that intent itself,
        // as Robolectric only records it.
        assertTrue(DmmOlgId.getInstance().registerUser(game));
        Intent opened = shadowOf(game).getNextStartedActivityForResult().intent;
        DmmOlgIdAuthFragmentActivity plain = authScreen(opened);
        RegisterFragment fragment = (RegisterFragment) plain.getSupportFragmentManager().getFragments().get(0);
        WebView webView = fragment.getWebView();
        assertEquals("https://www.dmm.com/my/-/register/?client_id=baiye", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A mail link is consumed and passed on as an ACTION_SENDTO intent started from the
        // application context.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The login link is consumed and, once the looper runs, the screen swaps RegisterFragment
        // for LoginFragment.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.dmm.com/my/-/login/?path=x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plain.getSupportFragmentManager().getFragments().get(0) instanceof LoginFragment);

        // The browser hands the code back to the screen through the redirect URI.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "?code=" + gateway.codeFor("user-4")));
        // A new screen receives the redirect as a VIEW intent, exchanges the code, finishes and
        // starts MainActivity.
        DmmOlgIdAuthFragmentActivity redirected = authScreen(back);
        await(redirected::isFinishing);
        assertEquals("user-4", agent.getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(redirected).getNextStartedActivity().getComponent().getClassName());

        // Opening the same redirect intent again ends in a toast that contains the E800001 error
        // code.
        authScreen(back);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(ApiErrorEnum.E800001.getErrorCode()));
    }

    @Test
    public void logoutForgetsTokensAndClearsCookies() throws Exception {
        logIn("user-5");
        // A cookie for an unrelated host; logout must drop it too.
        CookieManager.getInstance().setCookie("https://www.vendor.example", "secid=abc");
        agent.logout();
        // Tokens are reset to empty strings, while the user id becomes null.
        assertEquals("", agent.getAccessToken());
        assertEquals("", agent.getRefreshToken());
        assertNull(agent.getUserId());
        assertNull(CookieManager.getInstance().getCookie("https://www.vendor.example"));
    }
}

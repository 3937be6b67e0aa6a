package com.galratix.doa;

import static org.junit.Assert.*;
import static testing.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.common.DOADefine;
import com.galratix.doa.common.Environment;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.login.activity.DOALoginActivity;
import com.galratix.doa.login.webview.LoginWebViewClient;
import com.galratix.doa.register.fragment.RegisterFragment;
import com.galratix.doa.register.parts.RegisterEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.GatewayStandIn;
import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class DOAAgentTest {
    private static final String REDIRECT = "comtencentbaiye://auth";
    private LoopbackServer server;
    private GatewayStandIn gateway;
    private DOAAgent agent;

    /** Records what the login screen reports, as the SDK's auth activity does. */
    public static class RecordingLoginActivity extends DOALoginActivity {
        final List<String> events = new ArrayList<>();

        @Override
        public void onEvent(String state, Intent errorInfo) {
            events.add(errorInfo == null ? state : state + " " + errorInfo.getStringExtra("error_code"));
            super.onEvent(state, errorInfo);
        }
    }

    /** Hosts the registration screen and records what it reports. */
    public static class RegisterHostActivity extends FragmentActivity implements RegisterEventListener {
        final List<String> events = new ArrayList<>();
        public void onAlreadyMember(String memberId) { events.add("already"); }
        public void onReceivedAuthorizedFormSuccess() { events.add("registered"); }
        public void onReceivedAuthorizedFormError(String message) { events.add("error " + message); }
        public void onLoginScreen() { events.add("login"); }
        public void onReceivedWebViewClientError(String code, String description, String url) { events.add("web error"); }
    }

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.forFixedHosts();
        gateway = new GatewayStandIn(server, "baiye", "baiye-secret");
        ReflectionHelpers.setStaticField(DOAAgent.class, "INSTANCE", null);
        Context context = RuntimeEnvironment.getApplication();
        agent = DOAAgent.getInstance(context, REDIRECT, "baiye", "baiye-secret", Environment.PRODUCTION);
    }

    @After
    public void tearDown() {
        server.stop();
    }


    private static WebView loginWebView(Activity activity) {
        return (WebView) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0).getView();
    }

    private void logIn(String user) throws Exception {
        AtomicReference<ApiResult> result = new AtomicReference<>();
        agent.publishToken(callback(result), gateway.codeFor(user));
        await(() -> result.get() != null);
    }

    private static ApiCallBack callback(AtomicReference<ApiResult> result) {
        return new ApiCallBack() {
            public void onSuccess(ApiResult r) { result.set(r); }
            public void onFailed(ApiResult r) { result.set(r == null ? new ApiResult() : r); }
        };
    }

    @Test
    public void webLoginExchangesTheCodeAndReportsOk() throws Exception {
        RecordingLoginActivity activity = Robolectric.buildActivity(RecordingLoginActivity.class).setup().get();
        WebView webView = loginWebView(activity);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.toString().startsWith(DOADefine.BASIC_LOGIN_URL_COM));
        assertEquals("baiye", page.getQueryParameter("client_id"));
        assertEquals(REDIRECT, page.getQueryParameter("redirect_uri"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, REDIRECT + "?code=" + gateway.codeFor("user-1")));
        await(activity::isFinishing);
        assertEquals(List.of("OK"), activity.events);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("user-1", agent.getUserId());
        assertEquals("user-1", gateway.userOfAccessToken(agent.getAccessToken()));
        assertEquals(2, gateway.tokenRequests.get()); // the code exchange, then the extension
    }

    @Test
    public void webLoginReportsRegistrationAndGatewayErrors() throws Exception {
        RecordingLoginActivity activity = Robolectric.buildActivity(RecordingLoginActivity.class).setup().get();
        WebView webView = loginWebView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, LoginWebViewClient.REGISTER_USER_URL_COM);
        assertEquals(List.of("RESPONSE_REQUIRED_REGISTER_MEMBER"), activity.events);

        RecordingLoginActivity second = Robolectric.buildActivity(RecordingLoginActivity.class).setup().get();
        WebView secondView = loginWebView(second);
        shadowOf(secondView).getWebViewClient().shouldOverrideUrlLoading(secondView, REDIRECT + "?code=unknown");
        await(() -> !second.events.isEmpty());
        assertEquals(List.of("NG E210006"), second.events);
        assertEquals("", agent.getAccessToken());
    }

    @Test
    public void updateAccessTokenRefreshesOnlyNearExpiry() throws Exception {
        logIn("user-2");
        String first = agent.getAccessToken();
        int requests = gateway.tokenRequests.get();
        AtomicReference<ApiResult> result = new AtomicReference<>();
        agent.updateAccessToken(callback(result), null);
        assertEquals("0", result.get().getResultCode());
        assertEquals(requests, gateway.tokenRequests.get());

        agent.saveAccessTokenExpiration(String.valueOf(System.currentTimeMillis() / 1000 + 600));
        result.set(null);
        agent.updateAccessToken(callback(result), null);
        await(() -> result.get() != null);
        assertEquals("0", result.get().getResultCode());
        assertNotEquals(first, agent.getAccessToken());
        assertEquals("user-2", gateway.userOfAccessToken(agent.getAccessToken()));
        assertTrue(Long.parseLong(agent.getAccessTokenExpiration()) > System.currentTimeMillis() / 1000 + 3600);

        agent.saveAccessTokenExpiration(String.valueOf(System.currentTimeMillis() / 1000 + 600));
        result.set(null);
        agent.extendAccessTokenExpiration(callback(result));
        await(() -> result.get() != null);
        assertEquals("0", result.get().getResultCode());
        assertTrue(Long.parseLong(agent.getAccessTokenExpiration()) > System.currentTimeMillis() / 1000 + 3600);
    }

    @Test
    public void publishDmmSessionIdStoresTheUsersIds() throws Exception {
        logIn("user-3");
        AtomicReference<ApiResult> result = new AtomicReference<>();
        agent.publishDmmSessionId(callback(result), agent.getAccessToken());
        await(() -> result.get() != null);
        assertEquals("0", result.get().getResultCode());
        assertEquals("unique-user-3", agent.getUniqueId());
        assertTrue(agent.getSecureId().startsWith("secure-"));
    }

    private RegisterHostActivity register(Intent intent) {
        RegisterHostActivity activity = Robolectric.buildActivity(RegisterHostActivity.class, intent).setup().get();
        RegisterFragment fragment = RegisterFragment.newInstance();
        fragment.setParentActivity(activity);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void webRegistration() throws Exception {
        RegisterHostActivity plain = register(new Intent());
        RegisterFragment fragment = (RegisterFragment) plain.getSupportFragmentManager().getFragments().get(0);
        WebView webView = fragment.getWebView();
        assertEquals("https://www.dmm.com/my/-/register/?client_id=baiye", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.dmm.com/my/-/login/?path=x"));
        assertEquals(List.of("login"), plain.events);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        RegisterHostActivity redirected = register(new Intent(Intent.ACTION_VIEW,
                Uri.parse(REDIRECT + "?code=" + gateway.codeFor("user-4"))));
        await(() -> !redirected.events.isEmpty());
        assertEquals(List.of("registered"), redirected.events);
        assertEquals("user-4", agent.getUserId());

        RegisterHostActivity member = register(new Intent());
        assertEquals(List.of("already"), member.events);
    }

    @Test
    public void logoutForgetsTokensAndClearsCookies() throws Exception {
        logIn("user-5");
        CookieManager.getInstance().setCookie("https://www.vendor.example", "secid=abc");
        agent.logout();
        assertEquals("", agent.getAccessToken());
        assertEquals("", agent.getRefreshToken());
        assertNull(agent.getUserId());
        assertNull(CookieManager.getInstance().getCookie("https://www.vendor.example"));
    }
}

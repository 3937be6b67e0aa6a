/*
 * Logs a player in through MainActivity in release mode, then checks that the access token keeps
 * being refreshed afterwards. The plugin listener appends every (key, result) pair to results, and
 * awaitCode reads the newest key-106 entry's plugin_data_ as JSON, so each refresh shows up as one
 * more key-106 entry. The token is made due twice by saving a short expiration and advancing the
 * shadow clock. The second time the token route is held open, so that the logout happens while
 * that refresh is still pending.
 */
package com.fenvitix;

import static org.junit.Assert.*;
import static testing.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.tools.IT;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.galratix.doa.DOAAgent;
import com.tencent.baiye.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.GatewayStandIn;
import standin.LoopbackServer;
import standin.SignInStandIn;

/** Token upkeep in release mode, where the gateway refreshes the access token. */
@RunWith(RobolectricTestRunner.class)
public class DmmTokenUpkeepTest {
    private LoopbackServer server;
    /**
     * The listener appends while the test thread streams over the list in await, and
     * CopyOnWriteArrayList iteration never throws on a concurrent add.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for at least count key-106 entries, then keeps the last one found by scanning. With
     * count 2 after one refresh, this returns the refreshed login's data rather than the first.
     */
    private String awaitCode(int count) throws InterruptedException {
        await(() -> results.stream().filter(r -> (int) r[0] == 106).count() >= count);
        INTLResult last = null;
        for (Object[] r : results)
            if ((int) r[0] == 106) last = (INTLResult) r[1];
        return ((com.fenvitix.api.auth.INTLAuthPluginResult) last).plugin_data_;
    }

    @Test
    public void updaterRefreshesTheTokenAndLogsInAgain() throws Exception {
        server = LoopbackServer.forFixedHosts();
        GatewayStandIn gateway = new GatewayStandIn(server, "baiye", "baiye-secret");
        SignInStandIn platform = new SignInStandIn(server);
        platform.consumer("baiye-consumer", "baiye-consumer-secret");
        platform.account("player9", "", "2", true);
        INTLConfig.set("DMM_DEVELOP_MODE", "release");
        IT.setPluginRetListener((key, result, seqId) -> results.add(new Object[]{key, result}));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();

        INTLSDK.Auth.login("Dmm");
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        DmmOlgIdAuthFragmentActivity screen = Robolectric.buildActivity(DmmOlgIdAuthFragmentActivity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) screen.getSupportFragmentManager().getFragments().get(0).getView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "comtencentbaiye://auth?code=" + gateway.codeFor("player9"));
        await(screen::isFinishing);
        controller.pause();
        shadowOf(game).receiveResult(opened.intent, Activity.RESULT_OK, null);
        controller.resume();
        JSONObject first = new JSONObject(awaitCode(1));
        assertEquals("player9", first.getString("user_id"));

        // The expiration is saved 600 seconds ahead and the shadow clock then moves ten minutes,
        // which makes the token due; the second key-106 answer is the refresh that follows.
        DOAAgent.getInstance().saveAccessTokenExpiration(String.valueOf(System.currentTimeMillis() / 1000 + 600));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        JSONObject second = new JSONObject(awaitCode(2));
        // The refresh must hand out a new token, and the token DOAAgent now stores must be the one
        // reported.
        assertNotEquals(first.getString("access_token"), second.getString("access_token"));
        assertEquals(DOAAgent.getInstance().getAccessToken(), second.getString("access_token"));

        // A logout while a refresh is on its way: the refresh's late answer must not restart or
        // break the stopped updater.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch asked = new CountDownLatch(1);
        // The replaced token route signals asked, blocks until release, then cuts the connection.
        // The pending refresh can therefore only fail after the test lets it go.
        server.route("/connect/v1/token", exchange -> {
            asked.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            throw new IOException("connection cut");
        });
        DOAAgent.getInstance().saveAccessTokenExpiration(String.valueOf(System.currentTimeMillis() / 1000 + 600));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Logging out only after the refresh request has reached the server ensures the logout
        // really overlaps a refresh in flight.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        INTLSDK.Auth.logout("Dmm");
        await(() -> results.stream().anyMatch(r -> (int) r[0] == 105));
        // Released only once the key-105 entry has been recorded after the logout call, so the
        // refresh's failure always arrives after the logout.
        release.countDown();
        // Fifty rounds of idling the main looper for 20 ms plus a real 20 ms sleep give the failed
        // refresh time to post its callbacks and have them run. The test passes if none of that
        // throws.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}

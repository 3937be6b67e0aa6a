/*
 * Runs the Dmm channel end to end under Robolectric. setUp starts a LoopbackServer, registers a
 * consumer and a player account through SignInStandIn, collects every plug-in result from IT, and
 * builds MainActivity. login() drives INTLSDK.Auth.login through the sandbox sign-in activity and
 * returns the result it waits for. The tests check the delivered token data, auto login after the
 * game activity is rebuilt, and logout.
 */
package com.fenvitix;

import static org.junit.Assert.*;
import static testing.Await.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.dmm.task.DmmAccessTokenUpdater;
import com.fenvitix.tools.IT;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.auth.sandbox.DmmOlgIdSandboxLoginActivity;
import com.tencent.baiye.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackServer;
import standin.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class DmmPluginTest {
    private LoopbackServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity game;
    /** Each plug-in result as {key, result}. */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.forFixedHosts();
        SignInStandIn platform = new SignInStandIn(server);
        platform.consumer("baiye-consumer", "baiye-consumer-secret");
        platform.account("player1", "pass1", "2", true);
        // The list is a CopyOnWriteArrayList so that awaitResult can scan it while results are
        // still being added; the sequence id is dropped.
        IT.setPluginRetListener((key, result, seqId) -> results.add(new Object[]{key, result}));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        // logout throws a RuntimeException before DmmOlgId is set up, and that case is ignored.
        try {
            DmmOlgId.getInstance().logout(); // a login kept from an earlier test of this JVM
        } catch (RuntimeException notYetInitialized) {
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }


    private INTLResult awaitResult(int key) throws InterruptedException {
        // Waits until some result carries the key, then returns the first one that does, which is
        // why restartGame clears older results.
        await(() -> results.stream().anyMatch(r -> (int) r[0] == key));
        for (Object[] r : results)
            if ((int) r[0] == key) return (INTLResult) r[1];
        throw new AssertionError();
    }

    /** The engine's login for the Dmm channel, with the player typing into the sandbox screen. */
    private INTLAuthPluginResult login() throws Exception {
        INTLSDK.Auth.login("Dmm");
        // The SDK opens the sign-in screen for a result on the game activity; waiting for it
        // avoids reading the shadow too early.
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(DmmOlgIdSandboxLoginActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Robolectric does not launch the started activity by itself, so the test builds it from
        // the captured intent and types in the account made in setUp.
        DmmOlgIdSandboxLoginActivity screen = Robolectric.buildActivity(DmmOlgIdSandboxLoginActivity.class, opened.intent).setup().get();
        ((EditText) screen.findViewById(R.id.dmm_olgid_sdk_sandbox_login_id)).setText("player1");
        ((EditText) screen.findViewById(R.id.dmm_olgid_sdk_sandbox_login_password)).setText("pass1");
        screen.findViewById(R.id.dmm_olgid_sdk_sandbox_login_button).performClick();
        await(screen::isFinishing);
        // The game is paused while RESULT_OK for the captured request is delivered, then resumed.
        controller.pause();
        shadowOf(game).receiveResult(opened.intent, Activity.RESULT_OK, null);
        controller.resume();
        return (INTLAuthPluginResult) awaitResult(106);
    }

    @Test
    public void loginDeliversTheTokenUserAndValidationCode() throws Exception {
        INTLAuthPluginResult result = login();
        assertEquals("Dmm", result.channel_);
        assertEquals(30, result.channelid_);
        assertEquals(0, result.ret_code_);
        JSONObject data = new JSONObject(result.plugin_data_);
        assertEquals("sandbox", data.getString("access_token"));
        assertEquals("player1", data.getString("user_id"));
        // Only the fixed prefix with the user id is checked, because the rest of the code varies.
        assertTrue(data.getString("code").startsWith("validate-player1-"));
        // After login the updater's private hasStop field must be false.
        assertFalse((boolean) ReflectionHelpers.getField(DmmAccessTokenUpdater.getInstance(), "hasStop"));
    }

    /** The game starts again: a new game activity, with what the SDK stored kept. */
    private void restartGame() {
        // Static SDK state and stored data stay within the same test, so only the activity is
        // rebuilt.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        // Cleared so awaitResult sees only the new start's results, not the earlier login's.
        results.clear();
    }

    @Test
    public void autoLoginOnANewStartDeliversWhileLoggedInAndAsksForLoginOtherwise() throws Exception {
        login();
        restartGame();
        INTLSDK.Auth.autoLogin();
        assertEquals("Dmm", ((INTLAuthPluginResult) awaitResult(106)).channel_);
        // A stored login is delivered directly, and no sign-in screen is started.
        assertNull(shadowOf(game).peekNextStartedActivityForResult());

        INTLSDK.Auth.logout("Dmm");
        restartGame();
        INTLSDK.Auth.autoLogin();
        // Once logged out, auto login reports under another key with code 10 and "need login"
        // instead of opening the screen.
        INTLResult result = awaitResult(101);
        assertEquals(10, result.ret_code_);
        assertEquals("need login", result.third_msg_);
    }

    @Test
    public void logoutDeliversTheResultAndLogsOut() throws Exception {
        login();
        INTLSDK.Auth.logout("Dmm");
        INTLResult result = awaitResult(105);
        assertEquals(INTLSDK.METHOD_LOGOUT, result.method_id_);
        assertEquals(0, result.ret_code_);
        assertFalse(DmmOlgId.getInstance().isLoggedIn());
    }
}

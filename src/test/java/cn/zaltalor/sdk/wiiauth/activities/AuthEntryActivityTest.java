/*
 * Exercises AuthEntryActivity, which takes the host's AuthRequestContent, checks it, applies at
 * the server and routes the reply to a flow activity. launch() starts it as a host would; there
 * the logo check fails and both channels get 110. behindCheck() calls parseRequest itself and
 * clears those reports, so requestIdAuth, requestNiaAuth, routeIdAuth and routeNiaAuth can then be
 * driven directly. Each broadcast is kept as a short "wa"/"nia" string, so a whole sequence
 * compares in one assertEquals.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.zaltalor.http.okhttp.OkHttpUtils;
import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.entities.AuthResultContent;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthApplResp;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;
import cn.zaltalor.stubs.server.IdentityServer;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthEntryActivityTest {
    /**
     * One entry per broadcast: the channel, the code and, when present, the message, e.g. "wa
     * 10011".
     */
    private final List<String> results = new ArrayList<>();
    private IdentityServer server;

    @Before
    public void setUp() throws Exception {
        WiiAuth.initSDK(RuntimeEnvironment.getApplication());
        server = new IdentityServer();
        OkHttpUtils.initClient(server.client());
        WiiAuth.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AuthResultContent result = intent.getParcelableExtra(WaUtils.getKeyResult());
                // The wa receiver action marks the ID chain; any other action the filter lets
                // through is counted as nia.
                results.add((intent.getAction().equals(WaUtils.getWaReceiverAction()) ? "wa " : "nia ")
                        + result.getRetCode() + (result.getRetMessage() == null ? "" : " " + result.getRetMessage()));
            }
        }, WaUtils.getWaIntentFilter());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a complete, signed request whose token embeds the mode, e.g. request(66, null) gives
     * "token-66"; scene may be null.
     */
    private static AuthRequestContent request(int mode, String scene) {
        AuthRequestContent request = new AuthRequestContent();
        request.setCertToken("token-" + mode);
        request.setCertTokenSignature("signature");
        request.setFullName("张三");
        request.setIdNum("11010519491231002X");
        request.setMode(mode);
        request.setOperationType(scene);
        return request;
    }

    /** The entry as the host opens it: the logo check fails with the placeholder logo and stops. */
    private AuthEntryActivity launch(AuthRequestContent request) {
        // launchAuth needs a host Activity to start from, and the shadow hands back the intent it
        // started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WaUtils.launchAuth(host, request);
        Intent intent = shadowOf(host).getNextStartedActivity();
        AuthEntryActivity entry = Robolectric.buildActivity(AuthEntryActivity.class, intent).setup().get();
        // Idling lets the logo check's posted work run and report before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    /** Starts behind the logo check, as a passed check would: the request parsed from its extras. */
    private AuthEntryActivity behindCheck(AuthRequestContent request) {
        AuthEntryActivity entry = launch(request);
        Bundle extras = new Bundle();
        extras.putParcelable("wa_auth_request", request);
        // parseRequest reads the request under wa_auth_request and accepts this complete one.
        assertTrue(entry.parseRequest(extras));
        // Clearing drops the two 110 reports from launch(), so the test's indices start at 0.
        results.clear();
        return entry;
    }

    /**
     * Polls up to 500 rounds of 10 ms until count results arrive. It returns the list without
     * asserting, so the comparison that follows shows what did arrive.
     */
    private List<String> await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results;
    }

    @Test
    public void launchReports110OnBothChannelsAtTheLogoCheck() {
        AuthEntryActivity entry = launch(request(66, null));
        assertEquals("[wa 110, nia 110]", results.toString());
        assertTrue(entry.isFinishing());
        // The failed check starts no flow.
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void behindTheCheckTheChainReportsItsErrorCodes() throws Exception {
        AuthEntryActivity entry = behindCheck(request(66, null));
        Bundle extras = new Bundle();
        // Empty extras and a request without a signature are both rejected.
        assertFalse(entry.parseRequest(extras));
        AuthRequestContent unsigned = request(66, null);
        unsigned.setCertTokenSignature(null);
        extras.putParcelable("wa_auth_request", unsigned);
        assertFalse(entry.parseRequest(extras));

        // A valid application meets the licence server, which refuses: 10011 on each chain.
        entry.requestIdAuth(request(66, null));
        // Each chain reports once, so await(1) and then await(2) see the new entry appended.
        assertEquals("[wa 10011]", await(1).toString());
        entry.requestNiaAuth(request(146, null));
        assertEquals("[wa 10011, nia 10011]", await(2).toString());

        // The server's own code and message.
        AuthRequestContent noToken = request(66, null);
        noToken.setCertToken("");
        entry.requestIdAuth(noToken);
        // Only the prefix is compared, because the message text comes from the server.
        assertTrue(await(3).get(2).startsWith("wa " + IdentityServer.BAD_REQUEST + " "));

        server.stop();
        entry.requestIdAuth(request(66, null));
        entry.requestNiaAuth(request(146, null));
        // With the server stopped both calls report 10004; subList(3, 5) takes the two newest
        // entries.
        assertEquals("[wa 10004, nia 10004]", await(5).subList(3, 5).toString());
    }

    @Test
    public void routesByModeAndScene() throws InterruptedException {
        // Each row holds mode, scene and the expected short class name; mode 18 routes like mode
        // 66 with no scene.
        String[][] idRoutes = {
                {"18", null, "Auth66Activity"},
                {"66", null, "Auth66Activity"},
                {"66", AuthRequestContent.OPERATION_INPUT_LIVENESS, "Auth66Activity"},
                {"66", AuthRequestContent.OPERATION_INPUT_TAKE_PHOTO, "Auth66PhotoActivity"},
                {"66", AuthRequestContent.OPERATION_DECODE_TAKE_PHOTO, "Auth66DecAndPhotoActivity"},
                {"146", null, "AuthNiaActivity"},
                {"144", null, "NiaSimpleAuthActivity"},
        };
        for (String[] route : idRoutes) {
            int mode = Integer.parseInt(route[0]);
            AuthEntryActivity entry = behindCheck(request(mode, route[1]));
            // A mode of 0 in the reply is taken from the request.
            String reply = "{\"authorizInfo\":{\"certToken\":\"t\"},\"authData\":{}}";
            String key;
            // Modes above 100 (146, 144) use the NIA reply type and extra key, and the rest use
            // the ID chain.
            if (mode > 100) {
                entry.routeNiaAuth(new Gson().fromJson(reply, NiaAuthApplResp.class));
                key = "niaAuthAppResp";
            } else {
                entry.routeIdAuth(new Gson().fromJson(reply, IDAuthApplResp.class));
                key = "idAuthAppResp";
            }
            Intent next = shadowOf(entry).getNextStartedActivity();
            // getShortClassName leaves ".activities." before the class name, and that prefix is
            // stripped here.
            assertEquals(route[2], next.getComponent().getShortClassName().replace(".activities.", ""));
            assertNotNull(next.getStringExtra(key));
            assertTrue(entry.isFinishing());
        }

        // an unknown scene for mode 66, an unknown mode on each chain
        AuthEntryActivity entry = behindCheck(request(66, "OPERATION_OTHER"));
        entry.routeIdAuth(new Gson().fromJson("{\"authorizInfo\":{\"certToken\":\"t\"},\"authData\":{}}", IDAuthApplResp.class));
        // The unknown scene starts nothing and gives the first 4102 below.
        assertNull(shadowOf(entry).getNextStartedActivity());
        // A mode in the reply overrides the request's: 77 on the ID chain and authMode 145 on the
        // NIA chain match no route.
        entry.routeIdAuth(new Gson().fromJson("{\"authorizInfo\":{\"certToken\":\"t\"},\"authData\":{\"mode\":77}}", IDAuthApplResp.class));
        entry.routeNiaAuth(new Gson().fromJson("{\"authorizInfo\":{\"certToken\":\"t\"},\"authData\":{\"authMode\":145}}", NiaAuthApplResp.class));
        assertEquals("[wa 4102, wa 4102, nia 4102]", await(3).toString());
    }
}

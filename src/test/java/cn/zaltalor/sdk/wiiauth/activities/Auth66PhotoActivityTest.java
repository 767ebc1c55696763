/*
 * Drives Auth66PhotoActivity end to end under Robolectric against an IdentityServer. open()
 * applies for mode 66 and launches the activity with the reply as JSON. capture() presses the
 * take-picture button and answers the camera intent with a generated bitmap. The tests then check
 * the upload count, the dialogs and the broadcast results. Each test gets a fresh server, an
 * OkHttp client whose interceptor counts badge uploads, and a receiver that collects each
 * AuthResultContent in arrival order. Replies arrive off the main thread, so every wait goes
 * through await(), which pumps the UI looper until a condition holds or about five seconds pass.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.zaltalor.stubs.shadow.ShadowFaceDetector;
import cn.zaltalor.http.okhttp.OkHttpUtils;
import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.entities.AuthResultContent;
import cn.zaltalor.sdk.wiiauth.net.AuthRequests;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;
import cn.zaltalor.stubs.server.IdentityServer;

import okhttp3.Call;

/**
 * The tests rely on face detection under ShadowFaceDetector finding a face in photo(true) and none
 * in photo(false).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class Auth66PhotoActivityTest {
    private IdentityServer server;
    /**
     * Counts requests whose path ends in idauthbadge, so 0 means no photo was sent.
     */
    private final AtomicInteger badges = new AtomicInteger();
    /**
     * Result broadcasts in the order received; index 0 is the first report of the test.
     */
    private final List<AuthResultContent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new IdentityServer();
        WiiAuth.initSDK(RuntimeEnvironment.getApplication());
        // counts the badge uploads on their way to the server stand-in
        OkHttpUtils.initClient(server.client().newBuilder().addInterceptor(chain -> {
            // The count is taken before the request proceeds, so an upload counts even when the
            // call then fails.
            if (chain.request().url().encodedPath().endsWith("idauthbadge")) badges.incrementAndGet();
            return chain.proceed(chain.request());
        }).build());
        // Camera and storage permissions are granted up front, so the tests do not depend on how
        // the flow asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WiiAuth.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getParcelableExtra(WaUtils.getKeyResult()));
            }
        }, WaUtils.getWaIntentFilter());
        // WiiAuthConfig.getConfig() hands back one shared config, so lite mode is reset here and
        // in tearDown; serverCodeOnTheResultPageAndInLiteMode turns it on partway through.
        WiiAuthConfig.getConfig().setLiteMode(false);
    }

    @After
    public void tearDown() {
        WiiAuthConfig.getConfig().setLiteMode(false);
        server.stop();
    }

    /**
     * Polls up to 500 rounds of 10 ms, about 5 s. Each round runs queued and delayed UI tasks, so
     * posted callbacks and timers fire. The final check fails the test on timeout, and the last
     * idle runs whatever the final round posted.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(10);
        }
        assertTrue("not reached within 5 s", done.getAsBoolean());
        ShadowLooper.idleMainLooper();
    }

    /** Applies for mode 66 at the server and opens the photo flow with the reply, as routeIdAuth does. */
    private Auth66PhotoActivity open(String idNum) throws Exception {
        AuthRequestContent content = new AuthRequestContent();
        content.setCertToken("tok-photo");
        content.setCertTokenSignature("sig");
        content.setMode(66);
        // A one-element array lets the anonymous callback hand the reply out. onFailure is left
        // empty, so a failed application shows up as await's timeout.
        final IDAuthApplResp[] appl = {null};
        AuthRequests.requestIdAuthAppl(this, content, new ApiCallback<IDAuthApplResp>() {
            @Override
            public void onSuccess(IDAuthApplResp result, String body, int code) {
                appl[0] = result;
            }

            @Override
            public void onFailure(Call call, Exception e) {
            }
        });
        await(() -> appl[0] != null);
        // Scene and id info are set on the reply before it is serialised with Gson under
        // idAuthAppResp, the extra the activity reads. A valid idNum passes the real-name check
        // and "123" fails it.
        appl[0].getAuthData().setAuthScene("OPERATION_INPUT_TAKE_PHOTO");
        IdInfoBean idInfo = new IdInfoBean();
        idInfo.setFullName("张三");
        idInfo.setIdNum(idNum);
        appl[0].setIdInfo(idInfo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Auth66PhotoActivity.class)
                .putExtra("idAuthAppResp", new Gson().toJson(appl[0]));
        // setup() takes the activity through create, start and resume, so its tips page with
        // btn_take_picture is showing when open() returns.
        return Robolectric.buildActivity(Auth66PhotoActivity.class, intent).setup().get();
    }

    /** A wall-coloured camera thumbnail, with a skin-toned oval face or without. */
    private static Bitmap photo(boolean face) {
        int w = 120, h = 160;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Column i % w and row i / w are scaled so that the oval, centred at (60, 80) with
            // radii 30 and 40, is dx² + dy² ≤ 1. For example, i = 9660 (row 80, column 60) gives
            // dx = dy = 0 and the skin tone, while i = 0 gives dx = dy = −2, a sum of 8, and the
            // wall colour.
            float dx = (i % w - 60) / 30f, dy = (i / w - 80) / 40f;
            pixels[i] = face && dx * dx + dy * dy <= 1 ? 0xFFE0AC8C : 0xFF3060A0;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Taps the tips page's button and plays the camera app. */
    private static void capture(Auth66PhotoActivity activity, int resultCode, Bitmap bitmap) {
        activity.findViewById(R.id.btn_take_picture).performClick();
        // The shadow records the startActivityForResult made by the click, and its action must be
        // image capture.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The bitmap is returned under "data", where ACTION_IMAGE_CAPTURE puts its thumbnail; for
        // RESULT_CANCELED the caller passes null.
        shadowOf(activity).receiveResult(camera, resultCode, new Intent().putExtra("data", bitmap));
    }

    /** The message of the latest dialog, "" when it has none. */
    private static String message() {
        // With no dialog, or no tv_message in it, this returns "", so await conditions can poll
        // before any dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.tv_message);
        return text == null ? "" : text.getText().toString();
    }

    private static void confirm() {
        // Assumes a dialog is showing; the idle runs what the click posts before the caller
        // asserts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void photoWithFaceIsUploadedAndTheResultPageReports10000() throws Exception {
        Auth66PhotoActivity activity = open("11010519491231002X");
        capture(activity, Activity.RESULT_OK, photo(true));
        // One badge upload leads to the result page, but nothing is broadcast until its button is
        // pressed. Then 10000 arrives with the request's token and the activity finishes.
        await(() -> activity.findViewById(R.id.btn) != null);
        assertEquals(1, badges.get());
        assertTrue(results.isEmpty());
        activity.findViewById(R.id.btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(10000, results.get(0).getRetCode());
        assertEquals("tok-photo", results.get(0).getCertToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverCodeOnTheResultPageAndInLiteMode() throws Exception {
        // an invalid ID number fails the real-name check: the page's button passes the server's code on
        Auth66PhotoActivity page = open("123");
        capture(page, Activity.RESULT_OK, photo(true));
        await(() -> page.findViewById(R.id.btn) != null);
        page.findViewById(R.id.btn).performClick();
        ShadowLooper.idleMainLooper();
        // The server's own not-passed code reaches the host together with a message.
        assertEquals(IdentityServer.NOT_PASSED, results.get(0).getRetCode());
        assertNotNull(results.get(0).getRetMessage());

        // lite mode reports at once, without the result page
        WiiAuthConfig.getConfig().setLiteMode(true);
        Auth66PhotoActivity rejected = open("123");
        capture(rejected, Activity.RESULT_OK, photo(true));
        // In lite mode the activity finishes by itself after the upload, with no button press.
        await(rejected::isFinishing);
        Auth66PhotoActivity passed = open("11010519491231002X");
        capture(passed, Activity.RESULT_OK, photo(true));
        await(passed::isFinishing);
        assertNull(passed.findViewById(R.id.btn));
        // Index 1 comes from the rejected lite run and index 2 from the passed one; the equal
        // messages show that both modes pass the server's message through.
        assertEquals(IdentityServer.NOT_PASSED, results.get(1).getRetCode());
        assertEquals(results.get(0).getRetMessage(), results.get(1).getRetMessage());
        assertEquals(10000, results.get(2).getRetCode());
    }

    @Test
    public void noFaceAsksForARetakeAndACancelledCaptureKeepsTheTips() throws Exception {
        Auth66PhotoActivity activity = open("11010519491231002X");
        capture(activity, Activity.RESULT_CANCELED, null);
        // A cancelled capture leaves the tips page and its button in place.
        assertNotNull(activity.findViewById(R.id.btn_take_picture));

        capture(activity, Activity.RESULT_OK, photo(false));
        // Without a face the flow shows a dialog whose message contains 人脸, and it neither uploads
        // nor reports.
        await(() -> message().contains("人脸"));
        assertEquals(0, badges.get());
        assertTrue(results.isEmpty());
        // the retake opens the camera again at once
        confirm();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedConnectionReports10004AndLeavingReports10005() throws Exception {
        Auth66PhotoActivity activity = open("11010519491231002X");
        // Both applications are made while the server is up, since open() needs it; only the later
        // badge upload meets the stopped server.
        Auth66PhotoActivity left = open("11010519491231002X");
        server.stop();
        capture(activity, Activity.RESULT_OK, photo(true));
        String timeout = activity.getString(R.string.wa_network_timeout);
        // The refused connection shows the network-timeout text, and confirming it reports 10004
        // and finishes the activity.
        await(() -> timeout.equals(message()));
        confirm();
        assertEquals(10004, results.get(0).getRetCode());
        assertTrue(activity.isFinishing());

        // the back key asks first; only the dialog's confirmation leaves
        left.onBackPressed();
        assertFalse(left.isFinishing());
        confirm();
        assertEquals(10005, results.get(1).getRetCode());
        assertTrue(left.isFinishing());
    }
}

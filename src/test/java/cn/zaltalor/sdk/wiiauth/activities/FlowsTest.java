/*
 * Runs each flow activity the way AuthEntryActivity routes it. start() applies at the
 * IdentityServer for the mode, puts the reply JSON in the extra the flow reads, and builds the
 * activity. Liveness is driven through LiveConfig.mFrontLiveCallback for "cloudWalk", through
 * activity results for "senseTime", or through onLivenessPassed. result() demands exactly one
 * broadcast per step and consumes it, so a test can run several flows in a row. WiiAuthConfig,
 * FaceImageHolder and LoadingDialog statics are reset in setUp, so one test's state does not reach
 * the next.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.zaltalor.http.okhttp.OkHttpUtils;
import cn.zaltalor.live.LiveActivity;
import cn.zaltalor.live.LiveConfig;
import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.consts.StoragePaths;
import cn.zaltalor.sdk.wiiauth.consts.TokenHolder;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.entities.AuthResultContent;
import cn.zaltalor.sdk.wiiauth.net.AuthRequests;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.page.AuthResultPage;
import cn.zaltalor.sdk.wiiauth.page.LvdtFailPage;
import cn.zaltalor.sdk.wiiauth.senseid.FaceImageHolder;
import cn.zaltalor.sdk.wiiauth.senseid.SilentLivenessActivity;
import cn.zaltalor.sdk.wiiauth.util.ImageUtils;
import cn.zaltalor.sdk.wiiauth.util.SharedPrefs;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;
import cn.zaltalor.sdk.wiiauth.widget.dialog.loading.LoadingDialog;
import cn.zaltalor.stubs.server.IdentityServer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The flows started as AuthEntryActivity routes them, against the identity-server stand-in; the
 * liveness engines are answered as they would answer behind their licence.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    /**
     * Passes the real-name check: Auth66Activity flows opened with it end in 10000.
     */
    private static final String ID_NUM = "11010519491231002X";
    private IdentityServer server;
    /**
     * Raw intents are kept, because the action tells the ID channel from the NIA one.
     */
    private final List<Intent> results = new ArrayList<>();
    /**
     * JPEG bytes of a flat 60×80 skin-coloured bitmap, passed to the engine callbacks as both best
     * face and clip.
     */
    private byte[] face;
    /** The server stops once the application is made, before the flow starts. */
    private boolean offline;

    @Before
    public void setUp() throws Exception {
        server = new IdentityServer();
        WiiAuth.initSDK(RuntimeEnvironment.getApplication());
        OkHttpUtils.initClient(server.client());
        // Each test starts with "cloudWalk", full result pages and an 8000 ms liveness timeout;
        // tests then change these on the shared config.
        WiiAuthConfig.getConfig().setLiveType("cloudWalk").setLiteMode(false).setLvdtTimeout(8000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears a face left in the holder, as liteModeReportsAtOnceWithoutTheResultPage sets one.
        ReflectionHelpers.setStaticField(FaceImageHolder.class, "faceImage", null);
        // static holders outlive a test's looper
        ReflectionHelpers.setStaticField(LoadingDialog.class, "showing", null);
        WiiAuth.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, WaUtils.getWaIntentFilter());
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFC8A08C);
        face = ImageUtils.bitmapToJpegBytes(bitmap);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls like the other tests' await, up to 500 rounds of idle plus 10 ms, but with no final
     * idle after success.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Applies at the stand-in and starts the flow with the reply's JSON, as the entry routes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends Activity> T start(Class<T> flow, int mode, String idNum) throws Exception {
        AuthRequestContent request = new AuthRequestContent();
        request.setCertToken("tok");
        request.setCertTokenSignature("sig");
        request.setMode(mode);
        final String[] reply = new String[1];
        // A raw ApiCallback lets one callback serve both applications, whose result types differ;
        // only the body string is kept.
        ApiCallback callback = new ApiCallback<Object>() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onSuccess(Object result, String body, int code) {
                reply[0] = body;
            }
        };
        // Every flow but Auth66Activity is an NIA flow and applies through the NIA endpoint.
        boolean nia = flow != Auth66Activity.class;
        if (nia) {
            AuthRequests.requestNiaAuthAppl(this, request, callback);
        } else {
            AuthRequests.requestIdAuthAppl(this, request, callback);
        }
        await(() -> reply[0] != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), flow);
        if (nia) {
            // NIA flows take the reply body unchanged, while the ID reply is rebuilt with id info.
            intent.putExtra("niaAuthAppResp", reply[0]);
        } else {
            // the entry fills the id info from the request
            IDAuthApplResp resp = new Gson().fromJson(reply[0], IDAuthApplResp.class);
            IdInfoBean idInfo = new IdInfoBean();
            idInfo.setFullName("张三");
            idInfo.setIdNum(idNum);
            resp.setIdInfo(idInfo);
            intent.putExtra("idAuthAppResp", new Gson().toJson(resp));
        }
        // The application is already made by this point, so only the flow's own calls meet the
        // stopped server.
        if (offline) {
            server.stop();
        }
        return Robolectric.buildActivity(flow, intent).setup().get();
    }

    private static View page(Activity flow) {
        // The page now showing is the first child of page_container, and tests check its class.
        return ((ViewGroup) flow.findViewById(R.id.page_container)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The only result broadcast, on the ID or the NIA channel. */
    private AuthResultContent result(boolean nia, int code) throws Exception {
        // Waits for the first broadcast, requires it to be the only one, and removes it, so the
        // next result() starts from an empty list.
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        Intent intent = results.remove(0);
        // nia holds exactly when the action differs from the wa receiver action.
        assertEquals(nia, !WaUtils.getWaReceiverAction().equals(intent.getAction()));
        AuthResultContent content = intent.getParcelableExtra(WaUtils.getKeyResult());
        assertEquals("tok", content.getCertToken());
        assertEquals(code, content.getRetCode());
        return content;
    }

    private static void confirmDialog() {
        // No looper idle happens here; the result() or await that follows does it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /** cloudWalk's engine reports a pass: the best face, then its clip. */
    private void passCloudWalk(Activity flow) throws Exception {
        // The engine callback is called directly with face as best face and clip and a pass flag;
        // the flow then does its server checks and shows AuthResultPage.
        LiveConfig.mFrontLiveCallback.onFrontLivenessFinished(face, face, true);
        await(() -> page(flow) instanceof AuthResultPage);
    }

    @Test
    public void auth66PassesTheBackendLivenessThenIdDataToTheResultPage() throws Exception {
        Auth66Activity flow = start(Auth66Activity.class, 66, ID_NUM);
        passCloudWalk(flow);
        // The result page's button reports 10000 on the ID channel and finishes the flow.
        page(flow).findViewById(R.id.btn).performClick();
        result(false, 10000);
        assertTrue(flow.isFinishing());
    }

    @Test
    public void authNiaPassesOverNiaIdAuthData() throws Exception {
        // idNum is null, since only the ID path adds id info.
        AuthNiaActivity flow = start(AuthNiaActivity.class, 146, null);
        passCloudWalk(flow);
        page(flow).findViewById(R.id.btn).performClick();
        result(true, 10000);
    }

    @Test
    public void niaSimpleShowsTheSealAndReportsOnConfirmOrExit() throws Exception {
        NiaSimpleAuthActivity flow = start(NiaSimpleAuthActivity.class, 144, null);
        // The seal page fills in after the flow's server call, so its text is polled.
        await(() -> "成功".equals(text(flow.findViewById(R.id.rl_content), R.id.tv_first)));
        assertEquals("实名校验", text(flow.findViewById(R.id.rl_content), R.id.tx_first));
        assertEquals(R.drawable.img_seal_success, shadowOf(((ImageView) flow.findViewById(R.id.img_result)).getDrawable()).getCreatedFromResId());
        flow.findViewById(R.id.btn).performClick();
        result(true, 10000);
        assertTrue(flow.isFinishing());

        // an application opened for a mode outside NIA fails the check; leaving through the visible
        // back control gives 10005
        NiaSimpleAuthActivity failed = start(NiaSimpleAuthActivity.class, 66, null);
        await(() -> "失败".equals(text(failed.findViewById(R.id.rl_content), R.id.tv_first)));
        assertEquals(R.drawable.img_seal_fail, shadowOf(((ImageView) failed.findViewById(R.id.img_result)).getDrawable()).getCreatedFromResId());
        // navbar_back is a ViewGroup whose first child carries the label; clicking it opens a
        // dialog, and confirming gives 10005.
        ViewGroup back = failed.findViewById(R.id.navbar_back);
        assertEquals("返回", ((TextView) back.getChildAt(0)).getText().toString());
        back.performClick();
        confirmDialog();
        result(true, 10005);

        // a reply whose call passes (code 0) but whose check fails (resStr "1") is no pass
        OkHttpUtils.initClient(server.client().newBuilder().addInterceptor(chain -> !chain.request().url().encodedPath().endsWith("niaidauthdata")
                ? chain.proceed(chain.request()) : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create("{\"retCode\":0,\"resStr\":\"1\"}", MediaType.get("application/json"))).build()).build());
        NiaSimpleAuthActivity checkFailed = start(NiaSimpleAuthActivity.class, 144, null);
        await(() -> "失败".equals(text(checkFailed.findViewById(R.id.rl_content), R.id.tv_first)));
        checkFailed.findViewById(R.id.btn).performClick();
        // The button passes code 0 on as given, not 10000.
        result(true, 0);
    }

    @Test
    public void cloudWalkOpensLiveActivityAndItsRefusedLicenceShowsTheFailPage() throws Exception {
        // The token set here reaches LiveActivity as lic_key.
        TokenHolder.setToken("licence");
        WiiAuthConfig.getConfig().setLvdtTimeout(5000);
        Auth66Activity flow = start(Auth66Activity.class, 66, ID_NUM);
        Intent engine = shadowOf(flow).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), engine.getComponent().getClassName());
        assertEquals("licence", engine.getStringExtra("lic_key"));
        // setLvdtTimeout(5000) shows up as a timerCount of 5.
        assertEquals(5, LiveConfig.timerCount);
        // Creating LiveActivity with this licence leads the flow to LvdtFailPage with the
        // cloudWalk reason.
        Robolectric.buildActivity(LiveActivity.class, engine).create();
        assertTrue(page(flow) instanceof LvdtFailPage);
        assertEquals(flow.getString(R.string.wa_lvdt_fail_reason_by_cloud_walk), text(page(flow), R.id.tv_hint));
        // retry opens the engine again
        page(flow).findViewById(R.id.btn_detect_again).performClick();
        assertEquals(LiveActivity.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void senseTimeWritesTheLicenceAndItsRefusalShowsTheConvertedCode() throws Exception {
        WiiAuthConfig.getConfig().setLiveType("senseTime");
        // The LicenseStr preference is written to Wa_SenseID_Liveness.lic under sensetimeDir
        // before the engine starts.
        SharedPrefs.getDefault().setString("LicenseStr", "licence");
        AuthNiaActivity flow = start(AuthNiaActivity.class, 146, null);
        ShadowActivity.IntentForResult engine = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(60, engine.requestCode);
        assertEquals(SilentLivenessActivity.class.getName(), engine.intent.getComponent().getClassName());
        assertEquals("licence", new String(Files.readAllBytes(new File(StoragePaths.sensetimeDir + "Wa_SenseID_Liveness.lic").toPath())));
        // A front camera is registered at index 0, so SilentLivenessActivity finds one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        SilentLivenessActivity live = Robolectric.buildActivity(SilentLivenessActivity.class, engine.intent).setup().get();
        // The engine's own result code is passed back, and the flow shows the fail reason followed
        // by "(5)".
        shadowOf(flow).receiveResult(engine.intent, shadowOf(live).getResultCode(), null);
        assertEquals(flow.getString(R.string.wa_lvdt_fail_reason) + "(5)", text(page(flow), R.id.tv_hint));
    }

    @Test
    public void resultCodesGoPassThenNetworkThenTheServersOwn() throws Exception {
        // the real-name check fails: the server's own code and message
        Auth66Activity flow = start(Auth66Activity.class, 66, "110105194912310021");
        passCloudWalk(flow);
        // The result page shows 失败 before anything is reported.
        assertEquals("失败", text(page(flow), R.id.tv_first));
        page(flow).findViewById(R.id.btn).performClick();
        assertEquals("认证未通过", result(false, IdentityServer.NOT_PASSED).getRetMessage());

        // the backend liveness check refuses a best face that is no image; leaving then gives 10005
        Auth66Activity refused = start(Auth66Activity.class, 66, ID_NUM);
        // A one-byte best face is what the backend check refuses.
        LiveConfig.mFrontLiveCallback.onFrontLivenessFinished(new byte[1], face, true);
        await(() -> page(refused) instanceof LvdtFailPage);
        assertEquals(refused.getString(R.string.wa_lvdt_fail_reason_by_cloud_walk_backend), text(page(refused), R.id.tv_hint));
        // Leaving asks first, and only the confirmation reports.
        refused.onBackPressed();
        confirmDialog();
        result(false, 10005);

        // leaving after a pass still gives 10000
        AuthNiaActivity nia = start(AuthNiaActivity.class, 146, null);
        passCloudWalk(nia);
        nia.onBackPressed();
        confirmDialog();
        result(true, 10000);

        // a refused connection: the timeout dialog's button gives 10004
        offline = true;
        AuthNiaActivity lost = start(AuthNiaActivity.class, 146, null);
        // senseTime is set after start, and onLivenessPassed is then called directly with face and
        // a null clip.
        WiiAuthConfig.getConfig().setLiveType("senseTime");
        lost.onLivenessPassed(face, null);
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // The message view is looked up through the dialog window's decor view.
        assertEquals(lost.getString(R.string.wa_network_timeout), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));
        confirmDialog();
        result(true, 10004);
    }

    @Test
    public void liteModeReportsAtOnceWithoutTheResultPage() throws Exception {
        WiiAuthConfig.getConfig().setLiteMode(true);
        Auth66Activity flow = start(Auth66Activity.class, 66, ID_NUM);
        LiveConfig.mFrontLiveCallback.onFrontLivenessFinished(face, face, true);
        // The pass is reported with no button press, and the flow finishes without showing
        // AuthResultPage.
        result(false, 10000);
        assertTrue(flow.isFinishing());
        assertFalse(page(flow) instanceof AuthResultPage);

        // senseTime's face is no image: the server's own code
        WiiAuthConfig.getConfig().setLiveType("senseTime");
        AuthNiaActivity nia = start(AuthNiaActivity.class, 146, null);
        // A one-byte face is placed in FaceImageHolder, then RESULT_OK answers the engine intent
        // the flow started.
        ReflectionHelpers.setStaticField(FaceImageHolder.class, "faceImage", new byte[1]);
        shadowOf(nia).receiveResult(shadowOf(nia).getNextStartedActivity(), Activity.RESULT_OK, null);
        result(true, IdentityServer.NOT_PASSED);

        offline = true;
        NiaSimpleAuthActivity simple = start(NiaSimpleAuthActivity.class, 144, null);
        // Offline, NiaSimpleAuthActivity reports 10004 and finishes without any input.
        result(true, 10004);
        assertTrue(simple.isFinishing());
    }
}

/*
 * Robolectric tests of the Bluetooth card-reading and photo flow. setUp initialises the SDK, sends
 * HTTP to a local identity server, grants permissions, switches on location and Bluetooth, records
 * every broadcast result code, and fetches a real application response whose JSON each activity
 * start receives. Tests create a stub reader holding a card (or none), point the transceiver at a
 * decoding server and press read. await then waits in real time, because the reader and pool
 * threads run outside the main looper. The assertions cover dialogs, toasts, result-page labels
 * and broadcast codes.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.zaltalor.stubs.shadow.ShadowFaceDetector;
import cn.zaltalor.stubs.shadow.ShadowRealSleepClock;
import cn.zaltalor.http.okhttp.OkHttpUtils;
import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.entities.AuthResultContent;
import cn.zaltalor.sdk.wiiauth.net.AuthRequests;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;
import cn.zaltalor.sdk.wiiauth.util.dkble.ApduTransceiver;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandCodec;
import cn.zaltalor.stubs.dkble.DecodingServer;
import cn.zaltalor.stubs.dkble.IdCard;
import cn.zaltalor.stubs.dkble.IdCardReader;
import cn.zaltalor.stubs.server.IdentityServer;

import com.google.gson.Gson;

import okhttp3.Call;

/** 蓝牙读卡 + 拍照流程：读卡器、云解码服务器与身份服务器均为 stubs/host 中的替身 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class Auth66DecAndPhotoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Result codes from every broadcast, in the order they arrive; an empty list means no flow has
     * ended.
     */
    private final List<Integer> results = new ArrayList<>();
    private IdentityServer server;
    /**
     * JSON of the application response, passed to each start as the "idAuthAppResp" extra.
     */
    private String applJson;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");// bindService 真正创建 BleNfcDeviceService
        WiiAuth.initSDK(app);
        server = new IdentityServer();
        // Every SDK HTTP call now goes through the local server's client.
        OkHttpUtils.initClient(server.client());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Location is set to high accuracy and the adapter enabled, so the flow starts with both
        // available.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WiiAuth.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unpacks each broadcast's result extra into its return code.
                results.add(((AuthResultContent) intent.getParcelableExtra(WaUtils.getKeyResult())).getRetCode());
            }
        }, WaUtils.getWaIntentFilter());
        // 申请的应答，即 AuthEntryActivity.routeIdAuth 交给本流程的 "idAuthAppResp"
        AuthRequestContent request = new AuthRequestContent();
        request.setCertToken("tok-ble");
        request.setCertTokenSignature("sig-ble");
        request.setMode(66);
        final IDAuthApplResp[] appl = new IDAuthApplResp[1];
        // The response may arrive off the test thread, hence the await below before appl[0] is
        // read.
        AuthRequests.requestIdAuthAppl(this, request, new ApiCallback<IDAuthApplResp>() {
            @Override
            public void onSuccess(IDAuthApplResp result, String body, int code) {
                appl[0] = result;
            }

            @Override
            public void onFailure(Call call, Exception e) {
            }
        });
        await(() -> appl[0] != null);
        // The response is serialised so it can travel as an intent extra.
        applJson = new Gson().toJson(appl[0]);
    }

    @After
    public void tearDown() {
        // Lite mode is a static switch, reset so one test's setting does not leak into the next.
        WiiAuthConfig.getConfig().setLiteMode(false);
        // Stops the identity server after each test, so setUp's next instance starts clean.
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** 有界等待：主线程队列随真实时间推进，让读卡器线程和线程池的结果送达 */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms of looper time plus 10 ms of real sleep, about 10 s in all.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns a showing dialog whose tv_message text equals the message, or null, so it also
     * serves as a presence check.
     */
    private static Dialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(R.id.tv_message);
            // Dialogs that have no tv_message, or are already closed, never match.
            if (d.isShowing() && text != null && message.contentEquals(text.getText())) {
                return d;
            }
        }
        return null;
    }

    /**
     * setup() runs create through resume; idling lets the service binding finish before read is
     * clicked.
     */
    private ActivityController<Auth66DecAndPhotoActivity> startAndRead() {
        ActivityController<Auth66DecAndPhotoActivity> controller = Robolectric.buildActivity(
                Auth66DecAndPhotoActivity.class, new Intent(app, Auth66DecAndPhotoActivity.class)
                        .putExtra("idAuthAppResp", applJson)).setup();
        shadowOf(Looper.getMainLooper()).idle();// 服务绑定完成
        controller.get().findViewById(R.id.btn_read_idcard).performClick();
        return controller;
    }

    /**
     * Builds a card with the given ID number; all other fields are fixed.
     */
    private static IdCard card(String idNum) throws Exception {
        return new IdCard("王小明", "1", "01", "19491231", "北京市东城区示例路1号",
                idNum, "北京市公安局东城分局", "20200101", "长期");
    }

    /** 相机拍下的照片：墙色背景上一个肤色椭圆 */
    private static Bitmap photo() {
        // 300x400 pixels; pixel i sits at column i%300 and row i/300.
        int[] pixels = new int[300 * 400];
        for (int i = 0; i < pixels.length; i++) {
            // Ellipse centred at (150,180) with radii 60 and 75; e.g. pixel (150,180) has dx=dy=0
            // and gets the face colour, while (0,0) gives dx=-2.5 and gets the background.
            float dx = (i % 300 - 150) / 60f, dy = (i / 300 - 180) / 75f;
            pixels[i] = dx * dx + dy * dy <= 1 ? 0xFFE0AC8C : 0xFF3060A0;
        }
        return Bitmap.createBitmap(pixels, 300, 400, Bitmap.Config.ARGB_8888);
    }

    /** Reads the card through the decoding server, then taps the button that opens the camera. */
    private Auth66DecAndPhotoActivity readThenOpenCamera(IdCard card) throws Exception {
        // The reader is created and never referenced again, so the flow has to reach it on its
        // own.
        new IdCardReader("C4:7F:51:00:15:01", card);
        final Auth66DecAndPhotoActivity activity;
        // The decoding server closes once btn_take_picture exists, which happens after reading
        // finishes, so the photo step runs without it.
        try (DecodingServer decoder = new DecodingServer()) {
            ApduTransceiver.setServer("127.0.0.1", decoder.getPort());
            activity = startAndRead().get();
            await(() -> activity.findViewById(R.id.btn_take_picture) != null);
        }
        activity.findViewById(R.id.btn_take_picture).performClick();
        return activity;
    }

    @Test
    @Config(shadows = {ShadowFaceDetector.class, ShadowRealSleepClock.class})
    public void readsTheCardThenThePhotoAndReports10000() throws Exception {
        Auth66DecAndPhotoActivity activity = readThenOpenCamera(card("11010519491231002X"));
        // Opening the camera starts an image-capture intent.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // a camera app that returns no extras: asked again
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals("人像采集失败，请重新采集。", ShadowToast.getTextOfLatestToast());
        // The second result carries the bitmap under "data".
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
        // btn exists once the result page is ready.
        await(() -> activity.findViewById(R.id.btn) != null);
        // 实名（卡上的姓名与号码）、人像、身份证照片三项都通过
        assertEquals("身份证识别", ((TextView) activity.findViewById(R.id.tx_fifth)).getText().toString());
        // Nothing is broadcast until the final button is tapped.
        assertTrue(results.isEmpty());

        activity.findViewById(R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(10000), results);
        // The tap broadcasts 10000 once and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = {ShadowFaceDetector.class, ShadowRealSleepClock.class})
    public void liteModeReportsTheServersRefusalAtOnce() throws Exception {
        WiiAuthConfig.getConfig().setLiteMode(true);
        Auth66DecAndPhotoActivity activity = readThenOpenCamera(card("110105194912310021"));// 校验位错
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", photo()));
        // In lite mode nothing waits for a tap: the activity finishes and reports the server's
        // refusal code.
        await(activity::isFinishing);
        assertEquals(Arrays.asList(IdentityServer.NOT_PASSED), results);
    }

    @Test
    @Config(shadows = {ShadowFaceDetector.class, ShadowRealSleepClock.class})
    public void dialogsForNoCardAnUnknownCardALostLinkAndADecodingError() throws Exception {
        // A reader with no card, so the card search times out.
        IdCardReader empty = new IdCardReader("C4:7F:51:00:15:02", null);
        ActivityController<Auth66DecAndPhotoActivity> first = startAndRead();
        await(() -> dialog("寻卡超时") != null);
        // A frame of command 0x63 whose data starts with type byte 0x01 followed by four bytes.
        empty.push(BleCommandCodec.build((byte) 0x63, (byte) 0, new byte[]{0x01, 1, 2, 3, 4}));// 验证帧，不是身份证
        await(() -> dialog("无法识别卡片") != null);
        // Switching the reader off leads to the disconnected dialog.
        empty.switchOff();
        await(() -> dialog("蓝牙已断开连接") != null);
        // The first activity is torn down before a second one is started.
        first.pause().stop().destroy();

        new IdCardReader("C4:7F:51:00:15:03", card("11010519491231002X"));
        // With no server address the cloud decode fails.
        ApduTransceiver.setServer(null, 0);
        Auth66DecAndPhotoActivity activity = startAndRead().get();
        await(() -> dialog("云解码失败") != null);
        // Dismissed so that the later dialog() check matches only a newly shown one.
        dialog("云解码失败").dismiss();
        // a server whose encrypted card data does not decrypt
        try (ServerSocket decoder = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = decoder.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Reads one request: an unsigned 16-bit length, then that many bytes.
                    in.readFully(new byte[in.readUnsignedShort()]);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // Reply length 304 = 3 header bytes + 301 zero bytes.
                    out.writeShort(304);
                    out.write(new byte[]{0x03, 0x01, 0x2D});
                    out.write(new byte[301]);
                    // Keeps the connection open until the client sends another byte or closes.
                    in.read();
                } catch (IOException ignored) {
                }
            }).start();
            ApduTransceiver.setServer("127.0.0.1", decoder.getLocalPort());
            activity.findViewById(R.id.btn_read_idcard).performClick();
            await(() -> dialog("云解码失败") != null);
        }
        // None of these failures ends the flow with a broadcast.
        assertTrue(results.isEmpty());
    }

    /** A phone without the Bluetooth service. */
    public static class NoBluetooth extends Auth66DecAndPhotoActivity {
        @Override
        public Object getSystemService(String name) {
            // Returns null for the Bluetooth service only; every other service is looked up as
            // usual.
            return BLUETOOTH_SERVICE.equals(name) ? null : super.getSystemService(name);
        }
    }

    @Test
    public void withoutBluetoothConfirmingEndsTheFlowWith10005() {
        Auth66DecAndPhotoActivity activity = Robolectric.buildActivity(NoBluetooth.class,
                new Intent(app, NoBluetooth.class).putExtra("idAuthAppResp", applJson)).setup().get();
        // Confirming the no-Bluetooth dialog ends the flow.
        dialog(activity.getString(R.string.hint_no_ble_yct)).findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, with code 10005.
        assertEquals(Arrays.asList(10005), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noReaderNearbyThenLeavingReports10005() throws Exception {
        // No reader is created in this test, so the search finds no device.
        Auth66DecAndPhotoActivity activity = startAndRead().get();
        await(() -> dialog("附近无认证徽章设备") != null);

        // Back asks for confirmation first; confirming broadcasts 10005, the same code as the
        // no-Bluetooth case.
        activity.onBackPressed();
        dialog("是否退出认证流程？").findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(10005), results);
        assertTrue(activity.isFinishing());
    }
}

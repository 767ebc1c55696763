/*
 * Runs an identity check that reads an ID card through a Bluetooth badge reader, has a remote
 * service decode it, then takes a face photo and submits both for a result. initListeners shows
 * the card-reading page, looks up the Bluetooth adapter and binds BleNfcDeviceService. Once bound,
 * the service's CardReader and BleScanner, together with this activity's scan and command
 * callbacks, drive the scan, connect, find, activate and parse steps on a thread pool. Worker
 * threads report back only through integer messages to the main-thread handler, which shows
 * dialogs, schedules retries and, after a good parse, moves on to the photo tips page. The camera
 * result is rotated, face-checked and compressed before the badge auth request, and the
 * authSucceed and authFailed flags decide which result code the dialog buttons send through
 * AuthUtil.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.base.BasePage;
import cn.zaltalor.sdk.wiiauth.base.BasePageActivity;
import cn.zaltalor.sdk.wiiauth.net.AuthRequests;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthBadgeResp;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.page.AuthResultPage;
import cn.zaltalor.sdk.wiiauth.page.LvdtSuccPage;
import cn.zaltalor.sdk.wiiauth.page.ReadIdCardBlePage;
import cn.zaltalor.sdk.wiiauth.page.TakePictureTipsPage;
import cn.zaltalor.sdk.wiiauth.util.DeviceInfo;
import cn.zaltalor.sdk.wiiauth.util.DialogUtils;
import cn.zaltalor.sdk.wiiauth.util.FaceDetector;
import cn.zaltalor.sdk.wiiauth.util.ImageUtils;
import cn.zaltalor.sdk.wiiauth.util.Logger;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleManager;
import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleScanCallback;
import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleScanner;
import cn.zaltalor.sdk.wiiauth.util.dkble.BleNfcDeviceService;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandCallback;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.CardReader;
import cn.zaltalor.sdk.wiiauth.util.dkble.ApduTransceiver;
import cn.zaltalor.sdk.wiiauth.util.dkble.IdCardData;
import cn.zaltalor.sdk.wiiauth.util.dkble.exception.CardException;
import cn.zaltalor.sdk.wiiauth.util.dkble.exception.ReaderException;
import cn.zaltalor.sdk.wiiauth.util.dkble.util.HexUtil;
import cn.zaltalor.sdk.wiiauth.util.dkble.card.Iso14443bCard;
import cn.zaltalor.sdk.wiiauth.util.dkble.card.Iso14443bFrame;

import com.google.gson.Gson;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;

/**
 * 依免密+拍照（蓝牙读卡）
 */
public class Auth66DecAndPhotoActivity extends BasePageActivity {
    /**
     * Created in onCreate with debug mode off; processPhotoTask calls detect and then hasFace on
     * it, so hasFace reflects the most recent detect call.
     */
    private FaceDetector faceDetector;
    private TakePictureTipsPage takePicturePage;
    private ReadIdCardBlePage readIdCardPage;
    /**
     * Parsed from the intent extras in initData; it supplies certToken and is passed unchanged to
     * the badge auth request.
     */
    private IDAuthApplResp authApplResp;
    /**
     * Set from the camera result's "data" extra and replaced by each processing step (rotate,
     * detect, compress); it is cleared when no face is found and recycled in onDestroy.
     */
    private Bitmap photoBitmap;
    //解析后返回的身份证信息
    private IdCardData idCardInfo;
    /**
     * Every AuthUtil result call in this activity passes this token along with its result code.
     */
    private String certToken;
    private boolean authSucceed = false; //标识确认是返回成功的页面还是返回错误的 确定，也就是弹框的按钮
    /**
     * Set only by the badge request's onFailure, not for a non-zero retCode; when neither flag is
     * set, the buttons report errorCode and authFailMessage from the last response instead.
     */
    private boolean authFailed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faceDetector = new FaceDetector(); // 传照片进行人脸验证的类
        faceDetector.setDebugMode(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // nfcService stays null until the service binds, and onServiceConnected registers the same
        // two callbacks; re-registering here hands them back to the service each time the activity
        // returns to the front.
        if (nfcService != null) {
            nfcService.setScanCallback(scanCallback);
            nfcService.setCommandCallback(cardCallback);
        }
    }

    @Override
    public void onPageShown(BasePage page) {
        // The three values line up with the three step titles set in initViews; the photo tips
        // page and LvdtSuccPage use the same pattern, and any other page leaves the bar unchanged.
        if (page instanceof ReadIdCardBlePage) {//第一个读卡页面的头部
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setStepStates(10, 11, 11);
        } else if (page instanceof TakePictureTipsPage) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setStepStates(11, 10, 11);
        } else if (page instanceof LvdtSuccPage) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setStepStates(11, 10, 11);
        } else if (page instanceof AuthResultPage) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setStepStates(11, 11, 10);
        }
    }

    @Override
    protected void initData(Bundle extras) {
        super.initData(extras);
        authApplResp = AuthUtil.getIdAuthResp(extras);
        // Assumes the parsed response and its authorization info are present; a missing one would
        // throw here, during initData.
        certToken = authApplResp.getAuthorizInfo().getCertToken();
        Logger.d(new Gson().toJson(authApplResp));
    }

    @Override
    public void initViews() {
        super.initViews();
        titleBar.setStepTitles(R.string.wa_label_read_idcard,
                R.string.wa_get_face, R.string.wa_label_auth_result);
        titleBar.setStepStates(10, 11, 11);
        // The title-bar back arrow and onBackPressed both go through showExitDialog, so leaving by
        // either route reports a result before finishing.
        setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The order matters: the page is shown first, then the adapter is looked up, then the
        // service is bound asynchronously; until binding completes, cardReader is null and
        // retryConnect reports that no badge is nearby.
        initReadIdCardPage();
        this.initBluetooth();
        serviceIntent = new Intent(this, BleNfcDeviceService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showExitDialog() {
        showDialog("是否退出认证流程？", null, exitClickListener);
    }

    /**
     * Used by the timeout dialog. Flags are checked in order: success sends 10000, request failure
     * sends 10004, and anything else sends the stored errorCode with authFailMessage.
     */
    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (authSucceed) {
                AuthUtil.sendAuthResult(certToken, 10000);
            } else if (authFailed) {
                AuthUtil.sendAuthResult(certToken, 10004);
            } else {
                AuthUtil.sendAuthResultWithMessage(certToken, errorCode, authFailMessage);
            }
            finish();
        }
    };

    /**
     * Leaving at any stage finishes the activity; it sends 10000 only if the auth already
     * succeeded and 10005 otherwise.
     */
    View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (authSucceed) {
                AuthUtil.sendAuthResult(certToken, 10000);
            } else {
                AuthUtil.sendAuthResult(certToken, 10005);
            }
            finish();
        }
    };

    private void initReadIdCardPage() {
        // The page and its button listener are built once; later calls only switch back to the
        // existing page.
        if (readIdCardPage == null) {
            readIdCardPage = new ReadIdCardBlePage(this);
            readIdCardPage.setBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//“重新读取身份证时”
                    // Location permission, Bluetooth and location service are checked in that
                    // order, and each failed check returns without connecting. connectRetryCount
                    // is reset so that each press gets a fresh retryConnect cycle.
                    if (checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (!checkBluetoothEnabled()) return;
                        if (!checkLocationEnabled()) return;
                        connectRetryCount = 0;
                        retryConnect();
                    }
                }
            });
        }
        switchPageWithCallback(readIdCardPage, false, new BasePageActivity.OnFinishedCallback() {
            @Override
            public void onFinished() {
                // Runs after the page switch completes; on restricted brands, the warning dialog's
                // button opens the system settings screen.
                if (DeviceInfo.isRestrictedBrand()) {
                    showDialog(getString(R.string.wa_otg_warning),
                            null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent  intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                }
            }
        });
    }

    private void initTakePicturePage() {
        // Built lazily like the card page; its button needs both camera and storage permissions
        // before the camera opens.
        if (takePicturePage == null) {//去拍照前的提示页面的弹框
            takePicturePage = new TakePictureTipsPage(this);
            takePicturePage.setBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!checkPermissions(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        return;
                    }
                    openCamera();
                }
            });
        }
        switchPage(takePicturePage, true);
    }

    /**
     * Matched in onActivityResult; the other request codes used here (10012 for location settings,
     * 10013 for enabling Bluetooth) are not handled there.
     */
    private int requestCodeCamera = 10086;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a camera result with RESULT_OK is processed, so a cancelled capture leaves the tips
        // page as it is. The photo is the thumbnail Bitmap from the "data" extra; a missing intent
        // or bitmap shows a toast and returns, and the user can retake from the tips page.
        if (requestCode == requestCodeCamera && resultCode == RESULT_OK) {
            if (data != null) {
                photoBitmap = data.getParcelableExtra("data");
            } else {
                Logger.d(" Xiaomi data null");
                Toast.makeText(this, "人像采集失败，请重新采集。",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (photoBitmap == null) {
                Logger.d(" bitmap null");
                Toast.makeText(this, "人像采集失败，请重新采集。",
                        Toast.LENGTH_LONG).show();
                return;
            }
            showLoading(null);
            // The handler is bound to the main looper, so processPhotoTask runs on the main thread
            // after the loading indicator is shown.
            handler.post(processPhotoTask);
        }
    }

    Runnable processPhotoTask = new Runnable() {
        @Override
        public void run() { //按照片方向旋转
            // EXIF rotation is applied only on API 24 and above; on older versions the bitmap
            // keeps the orientation it arrived in. An angle of 0 skips the rotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int angle = ImageUtils.getExifRotation(photoBitmap);

                if (angle != 0)
                photoBitmap = ImageUtils.rotateBitmap(angle, photoBitmap);
            }
            // detect returns the bitmap to continue with, and it replaces photoBitmap before
            // hasFace decides which branch to take.
            photoBitmap = faceDetector.detect(photoBitmap);
            if (faceDetector.hasFace()) {
                photoBitmap = ImageUtils.compressBitmapToLimit(photoBitmap);//图片压缩
                //延时400毫秒
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs delayMs (400 ms) after compression. In onSuccess, authSucceed is
                        // true only for retCode 0; errorCode and authFailMessage are kept for
                        // okClickListener and lite mode before the result is shown.
                        AuthRequests.requestIdAuthBadgeFromCard(this, authApplResp, idCardInfo, photoBitmap,
                                new ApiCallback<IDAuthBadgeResp>() {
                                    @Override
                                    public void onSuccess(IDAuthBadgeResp resp, String message, int retCode) {
                                        authSucceed = retCode == 0;
                                        errorCode = retCode;
                                        authFailMessage = resp.getRetMessage();
                                        hideLoading();
                                        Logger.i(message);
                                        showAuthResult(resp, retCode);
                                    }
                                    @Override
                                    public void onFailure(Call call, Exception ex) {
                                        // A transport failure sets authFailed, so the timeout
                                        // dialog's okClickListener reports 10004 and finishes.
                                        Logger.d(ex.getMessage());
                                        authFailed = true;
                                        hideLoading();
                                        DialogUtils.showTimeoutDialog(
                                                Auth66DecAndPhotoActivity.this, okClickListener);
                                    }
                                });
                    }
                }, delayMs);
            } else { //如果未检测到人脸
                // Message 13 clears the photo, hides loading and offers a retake through
                // openCamera.
                handler.sendEmptyMessage(13);
            }
        }
    };
    /**
     * The same 400 ms is reused for the badge request delay, the connect and read retry delays,
     * and the sleeps after connection and card activation.
     */
    public final int delayMs = 400;

    private void openCamera() {
        // Builds the capture intent with a temporary image URI and write-grant flag on API 24+;
        // the result returns to onActivityResult under requestCodeCamera.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoUri = ImageUtils.getTempImageUri(Auth66DecAndPhotoActivity.this);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
        intent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, photoUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(intent, requestCodeCamera);
    }

    // 获取蓝牙适配器，判断手机是否支持蓝牙
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Leaves bluetoothAdapter null when there is no BluetoothManager and shows a dialog whose
     * button reports 10005 and finishes. A null adapter obtained from a present manager shows no
     * dialog; checkBluetoothEnabled then just returns false.
     */
    private void initBluetooth() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);//获取系统的蓝牙单例
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothManager == null) {
            showDialog(getString(R.string.hint_no_ble_yct), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthUtil.sendAuthResult(certToken, 10005);
                    finish();
                }
            });
        }
    }

    private Intent serviceIntent;
    /**
     * Written by scanCallback and connectTask under deviceLock; connectTask's polling loop reads
     * it without taking the lock.
     */
    private BluetoothDevice foundDevice = null;//要连接的蓝牙设备

    private BleNfcDeviceService nfcService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Caches the service's reader and scanner so that retryConnect, retryRead and the
            // tasks can use them directly.
            nfcService = ((BleNfcDeviceService.ServiceBinder) service).getService();
            cardReader = nfcService.cardReader;
            bleScanner = nfcService.bleScanner;
            nfcService.setCommandCallback(cardCallback);
            nfcService.setScanCallback(scanCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only nfcService is cleared here; cardReader and bleScanner keep the references taken
            // at connection time.
            nfcService = null;
        }
    };

    private CardReader cardReader;
    private BleScanner bleScanner;

    /**
     * Returns false both when there is no adapter and when Bluetooth is off. When it is off, it
     * launches the system enable request; only the camera code is handled in onActivityResult, so
     * the user presses the button again after enabling.
     */
    private boolean checkBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 10013);
            return false;
        }
        return true;
    }

    /**
     * Treats LOCATION_MODE 0, or a missing setting, as location being off. It then shows a dialog
     * that opens location settings and returns false so the connect attempt stops.
     */
    public boolean checkLocationEnabled() {
        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            locationMode = 0;
        }
        //如果没有开启定位，则进行提示
        if (locationMode == 0) {
            showDialog("请打开定位服务", null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 10012);
                }
            });
            return false;
        }
        return true;
    }

    /**
     * connectRetryCount limits scan rounds per button press; readRetryCount limits find-card
     * attempts in retryRead.
     */
    private int connectRetryCount = 0;
    private int readRetryCount = 0;
    //使用线程池
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * A null cardReader means the service has not bound yet, and this is reported as no badge
     * nearby (message 0). Trace: the button sets the counter to 0, the first call raises it to 1
     * and proceeds, and a failed scan sends message 2, which calls back here. The counter then
     * reaches 2, is reset, and message 0 is shown, so each press gets one scan.
     */
    private void retryConnect() {
        if (cardReader == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        Logger.d("retryConnectBadgeCounts:" + connectRetryCount);
        connectRetryCount++;
        if (connectRetryCount > 1) {
            connectRetryCount = 0;
            handler.sendEmptyMessage(0);
            return;
        }
        // State 2 is treated as connected and skips straight to reading. A scan starts only in
        // state 0 with no scan running; any other state just shows the loading text.
        int status = cardReader.getConnectionState();
        if (status == 2) {//已连接，直接读卡
            showLoading("读卡中，请稍候");
            retryRead();
            return;
        } else {
            showLoading("连接中，请稍候");
        }
        //判断是否处于扫描设备状态
        if (!bleScanner.isScanning() && cardReader.getConnectionState() == 0) {
            executor.execute(connectTask);
        }
    }

    private Runnable connectTask = new Runnable() { //连接的进程
        @Override
        public void run() {
            // Locking on the Runnable itself makes connect tasks submitted to the cached pool run
            // one at a time.
            synchronized (this) {
                if (isDestroyed() || isFinishing()) return;
                bleScanner.startScan(0L);//扫描时长
                deviceLock.lock();
                try {
                    foundDevice = null;//每次都将选中的设备置空
                } finally {
                    deviceLock.unlock();
                }

                // Reset so that the RSSI comparison in scanCallback starts fresh for this scan.
                bestRssi = -100;//信号强度置-100
                int blemax = 0;//等待次数
                //未找到设备、仍在扫描且未连接时继续等待，最多10000次
                while (foundDevice == null && blemax < 10000 && bleScanner.isScanning()
                        && cardReader.getConnectionState() == 0) {
                    // Polls about once per millisecond for up to 10000 iterations, so at least
                    // about 10 seconds. The loop ends early as soon as a device is found, the scan
                    // stops or the connection state leaves 0.
                    blemax++;
                    SystemClock.sleep(1);//停留
                }
                if (bleScanner.isScanning() && cardReader.getConnectionState() == 0) {//仍在扫描且没有连接，进入
                    // The 400 ms pause after the first match gives scanCallback time to replace
                    // foundDevice with a stronger candidate before the scan stops and the
                    // remaining choice is connected.
                    SystemClock.sleep(400);//停留400ms
                    bleScanner.stopScan();
                    deviceLock.lock();
                    try {
                        if (foundDevice != null) {//连接信号最好的蓝牙
                            bleScanner.stopScan();//停止扫描
                            Logger.d("正在连接设备");
                            cardReader.connect(foundDevice.getAddress());
                        } else {
                            // No match within the wait; message 2 re-enters retryConnect, which by
                            // then reports no badge nearby.
                            handler.sendEmptyMessage(2);
                            Logger.d("未找到设备，重新搜索");
                        }
                    } finally {
                        deviceLock.unlock();
                    }
                }
                else {
                    // The scan already ended or the reader left state 0 during the wait, so this
                    // branch only stops scanning and does not connect.
                    bleScanner.stopScan();//停止扫描
                }
            }
        }
    };
    private Lock deviceLock = new ReentrantLock(); // 用于加锁来选择多个设备目标中选择信号最强的设备
    private int bestRssi = -100;// 扫描返回的信号强度，目的是找出在相近位置拔出的两个设备中信号更强的一个
    private boolean deviceConnected = false;

    private BleScanCallback scanCallback = new BleScanCallback() {//扫描的回调函数，匹配需要的蓝牙的特定信号
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
            super.onDeviceFound(device, rssi, record);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                System.out.println("Activity搜到设备：" + device.getName() + " 信号强度：" + rssi + " scanRecord：" + HexUtil.toHexString(record));
            //筛选条件，当record包含017f5450或设备名包含HZ-1501时成为目标设备

            if (((record != null) && HexUtil.toHexString(record).contains("017f5450")) ||
                    ((device.getName() != null) && (device.getName().contains("HZ-1501")))) {

                // Signals weaker than -55 are ignored, while exactly -55 is still accepted.
                if (rssi < -55) {
                    return;
                }
                Logger.d("搜到设备：" + device.getName(), " 信号强度：" + rssi);
                if (foundDevice !=null) {
                    if (rssi > bestRssi) {
                        deviceLock.lock();
                        try {
                            foundDevice = device;
                        }finally {
                            deviceLock.unlock();
                        }
                        bestRssi = rssi;
                    }
                } else {
                    deviceLock.lock();
                    try {
                        foundDevice = device;
                    }finally {
                        deviceLock.unlock();
                    }
                    bestRssi = rssi;
                }

            }
        }
        @Override
        public void onScanFinished() { //搜索结束的回调函数
            super.onScanFinished();
        }
    };

    // ----------------------------------开启蓝牙-扫描设备-连接设备+解析卡----------------------------------start

    Handler handler = new Handler(Looper.getMainLooper()) { //0 --- 13
        @Override
        public void handleMessage(Message msg) {
            // Worker threads reach the UI only through these codes. Codes 0, 1, 4, 5, 10 and 11
            // hide loading and show a dialog with no button action, 2 and 3 schedule retries, 12
            // advances to the photo step, and 13 asks for a new photo.
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://"附近无认证徽章设备"
                    hideLoading();
                    showDialog("附近无认证徽章设备", null, null);
                    break;
                case 1://"蓝牙已断开连接"
                    hideLoading();
                    showDialog("蓝牙已断开连接", null, null);
                    break;
                case 2:
                    // Message 2 retries the connection 400 ms later on the main thread, through
                    // retryConnect's counter.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryConnect();
                        }
                    }, delayMs);
                    break;
                case 3:
                    // Message 3 starts reading 800 ms after a successful connection, on top of the
                    // 400 ms sleep in onFlag.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLoading("读卡中，请稍候");
                            retryRead();
                        }
                    }, 800);
                    break;
                case 4://"寻卡超时"
                    hideLoading();
                    showDialog("寻卡超时", null, null);
                    break;
                case 5://"云解码失败"
                    hideLoading();
                    showDialog("云解码失败", null, null);
                    break;
                case 10:
                    hideLoading();
                    showDialog("请将卡片放到徽章下方，然后点击按钮重试",
                            null, null);
                    break;
                case 12://读卡成功
                    hideLoading();
                    // After a successful read the reader is no longer needed: the page advances,
                    // BLE is disconnected, and the service is reset one second after the
                    // disconnect callback.
                    initTakePicturePage();//读卡成功后显示拍照提示页面
                    if (cardReader != null) {
                        cardReader.bleManager.disconnect(
                                new BleManager.BleDisconnectCallback() {
                                    @Override
                                    public void onDisconnected() {
                                        Logger.d("onBleDisconnect");
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                nfcService.reset();
                                            }
                                        }, 1000);
                                    }
                                }
                        );
                    }
                    break;
                case 13://未检测到人脸
                    photoBitmap = null;
                    hideLoading();
                    showDialog("无法识别出人脸，请重新拍照",
                            null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCamera();
                        }
                    });
                    break;

                case 11://无法识别卡片
                    hideLoading();
                    showDialog("无法识别卡片", null, null);
                    break;
                default:
                    break;
            }
        }
    };

    private BleCommandCallback cardCallback = new BleCommandCallback() {

        @Override
        public void onFlag(boolean flag) {//连接完成后的回调
            super.onFlag(flag);
            // deviceConnected gates retryRead; a false value there sends message 1 instead of
            // reading.
            deviceConnected = flag;
            if (flag) {
                Logger.d("设备连接成功");
                // The sleep runs on whatever thread delivers the callback, before message 3 is
                // sent.
                SystemClock.sleep(delayMs);
                handler.sendEmptyMessage(3);
            } else {
                handler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onStatus(boolean status) {
            super.onStatus(status);
            Logger.d("设备断开链接：" + status);
            // Every status value is handled as a disconnect, which shows the "disconnected" dialog
            // through message 1.
            deviceConnected = false;
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onFrame(boolean status, final int cardType, byte[] uid, byte[] ats) {
            super.onFrame(status, cardType, uid, ats);
            // Activation counts as successful only when status is true and cardType is nonzero.
            // Parsing then moves to the pool with the card type, while a failure sends message 10
            // asking the user to place the card.
            if (status && cardType != 0) {//激活成功
                Logger.d("Activity接收到激活卡片回调：" + "UID->" + HexUtil.toHexString(uid)
                        + " ATS->" + HexUtil
                        .toHexString(ats));
                Logger.d("激活卡片");
                SystemClock.sleep(delayMs);//等待400ms
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                       parseCard(cardType);
                    }
                });
            } else {
                handler.sendEmptyMessage(10);
            }
        }
    };
    private Runnable readCardTask = new Runnable() {
        @Override
        public void run() {
            byte findResult;
            try {
                // A thrown ReaderException or a zero result re-posts retryRead after 400 ms. Each
                // retryRead call increments readRetryCount, so these retries are limited there. A
                // nonzero result goes on to activateCard, whose outcome arrives in onFrame.
                findResult = cardReader.findCard();//是否扫描到卡
            } catch (ReaderException e) {
                e.printStackTrace();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryRead();
                    }
                }, delayMs);
                return;
            } catch (Throwable t) {
                // Any other Throwable also schedules a retry and is then rethrown, ending this
                // pool task.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryRead();
                    }
                }, delayMs);
                throw t;
            }
            if (findResult == 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryRead();
                    }
                }, delayMs);
                return;
            }
            cardReader.activateCard((byte) 0x02);//身份证为0x02
        }
    };


    public void retryRead() {
        // Closing, a null reader or a lost connection reports a disconnect instead of reading.
        // Trace of the counter: calls 1 to 4 submit readCardTask, and the fifth call resets it to
        // 0 and shows the timeout through message 4.
        if (isFinishing() || isDestroyed() || cardReader == null || !deviceConnected) {
            handler.sendEmptyMessage(1);
            return;
        }
        readRetryCount++;
        if (readRetryCount > 4) {
            readRetryCount = 0;
            Logger.d("retryRead time out");
            handler.sendEmptyMessage(4);
            return;
        }
        executor.execute(readCardTask);
    }

    private void parseCard(final int cardType) {
        // Only cardType 2 is parsed; any other type reports "card not recognized" through message
        // 11.
        if (cardType != 2) {
            Logger.d("not defind parse Card");
            handler.sendEmptyMessage(11);
        } else {
            // The card is cast to Iso14443bCard; a null card reports a decode failure through
            // message 5.
            Iso14443bCard iso14443bCard = (Iso14443bCard) cardReader.getCard();
            if (iso14443bCard != null) {
                Logger.d("寻到ISO14443-B卡->UID:(身份证发送0036000008指令获取UID)");
                Iso14443bFrame iso14443bFrame = new Iso14443bFrame(cardReader);
                try {
                    // The card's first frame goes to the server through ApduTransceiver. The loop
                    // then relays each server reply to the card and each card answer back to the
                    // server while replies start with 0x03 or 0x04.
                    byte[] frameData = iso14443bFrame.getFirstFrame();//返回的分帧数据
                    ApduTransceiver apduTransceiver = new ApduTransceiver();
                    Logger.d("向服务器发送数据：" + HexUtil.toHexString(frameData));
                    byte[] apduFrameData = apduTransceiver.send(frameData);
                    Logger.d("接收到服务器数据：" + HexUtil.toHexString(apduFrameData));
                    int seqNo = 1;//序号
                    //判断返回的apduFrameData长度是否大于等于2，并且首字节是否为0x03或0x04
                    while (apduFrameData != null && apduFrameData.length >= 2
                            && (apduFrameData[0] == (byte) 0x03 || apduFrameData[0] == (byte) 0x04)) {
                        // A relayed reply longer than 300 bytes is treated as the final ID data
                        // and ends the exchange.
                        if (apduFrameData.length > 300) {//超过300字节时为身份证数据
                            byte[] idCardRawData = null;
                            // Both forms skip a 3-byte header. 0x04 data is copied as is, so a
                            // 1027-byte reply yields 1024 raw bytes. 0x03 data is AES/ECB
                            // decrypted with the key from iso14443bFrame. A decryption error
                            // leaves idCardRawData null, which reports message 5.
                            if (apduFrameData[0] == (byte) 0x04) {//首字节为0x04时直接截取数据，否则AES解密（同样跳过3字节帧头）
                                idCardRawData = new byte[apduFrameData.length - 3];
                                System.arraycopy(apduFrameData, 3, idCardRawData, 0, idCardRawData.length);
                            } else {
                                byte[] key = iso14443bFrame.getKey();
                                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                                SecretKey secretKey = new SecretKeySpec(key, "AES");
                                try {
                                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                                    idCardRawData = cipher.doFinal(apduFrameData, 3, apduFrameData.length - 3);
                                } catch (InvalidKeyException e) {
                                    e.printStackTrace();
                                } catch (BadPaddingException e) {
                                    e.printStackTrace();
                                } catch (IllegalBlockSizeException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (idCardRawData != null) {
                                // The parsed data is stored for the later badge request, and
                                // message 12 moves the flow on to the photo step.
                                idCardInfo = new IdCardData
                                        (idCardRawData, this);
                                Logger.d("解析成功：" + idCardInfo.toString());
                                handler.sendEmptyMessage(12);
                            } else {
                                handler.sendEmptyMessage(5);
                            }
                            // Both outcomes break with a valid 0x03/0x04 reply, so the check after
                            // the loop does not send a second message.
                            break;
                        }
                        byte[] idCardForServer = iso14443bFrame.transceive(apduFrameData);
                        // A 2-byte card answer is read as a big-endian error status. For example,
                        // bytes 0x6A 0x82 combine to 0x6A82, which is 27266; it is logged and
                        // reported as message 5.
                        if (idCardForServer.length == 2) {//如果是错误数据了，返回的2个字节为错误
                            int errCode = ((idCardForServer[0] & 0x000000FF) << 8)
                                    | (idCardForServer[1] & 0x000000FF);
                            Logger.d("解析出错：" + String.format("%d", errCode));
                            handler.sendEmptyMessage(5);
                            break;
                        }
                        Logger.d("向服务器发送数据：" + HexUtil.toHexString
                                        (idCardForServer));

                        apduFrameData = apduTransceiver.send(idCardForServer);
                        Logger.d("接收到服务器数据：" + HexUtil.toHexString(apduFrameData));
                        // The progress log assumes about 30 exchanges: seqNo 2 prints 6% and 15
                        // prints 50%. The %% prints a literal percent sign.
                        Logger.d(String.format("正在解析%%%d", ((int) (100.0 * (++seqNo)/ 30))));
                    }
                    // Reaching this point with a null, short or wrongly tagged reply means the
                    // loop ended without data, and this reports a decode failure.
                    if (apduFrameData == null || apduFrameData.length < 2
                            || (apduFrameData[0] != (byte) 0x03 && apduFrameData[0] != (byte) 0x04)) {
                        handler.sendEmptyMessage(5);
                    }
                    apduTransceiver.close();
                } catch (CardException e) {
                    e.printStackTrace();
                    Logger.d("解析出错：" + e.getMessage());
                    handler.sendEmptyMessage(5);
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(5);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(5);
                }
            } else {
                Logger.d("iso14443bCard == null");
                handler.sendEmptyMessage(5);
            }
        }
    }
    //----------------------------------开启蓝牙-扫描设备-连接设备+解析卡----------------------------------end

    private void showAuthResult(final IDAuthBadgeResp resp, int retCode) {
        // Lite mode reports immediately using the same flag order as okClickListener and finishes
        // without showing a result page.
        if (WiiAuthConfig.isLiteMode()) {//简洁模式
            if (authSucceed) {
                AuthUtil.sendAuthResult(certToken, 10000);
            }
            else if (authFailed){
                AuthUtil.sendAuthResult(certToken, 10004);
            }
            else {
                AuthUtil.sendAuthResultWithMessage(certToken, errorCode, authFailMessage);
            }
            finish();
        } else {//详细模式
            // Detailed mode shows resp.getResStr(). The button reports from resp's own retCode:
            // 10000 for 0, otherwise that code and resp's message.
            AuthResultPage page = new AuthResultPage(this);
            page.setAuth66DecAndPicture(resp.getResStr());
            page.setBtnListener(new View.OnClickListener() {//点击按钮时返回认证结果
                @Override
                public void onClick(View v) {
                    if (resp.getRetCode() == 0) {
                        AuthUtil.sendAuthResult(certToken,
                                10000);
                    } else {
                        AuthUtil.sendAuthResultWithMessage(certToken, resp.getRetCode(), resp.getRetMessage());
                    }
                    finish();
                }
            });
            switchPage(page, true);
        }
    }

    @Override
    protected void onDestroy() {//activity销毁要销毁service
        // Recycles the photo and removes pending handler work so that delayed retries and requests
        // do not run after destroy. The service is unbound only if initListeners bound it, and
        // shutdown stops new tasks without interrupting running ones.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (serviceIntent != null) {
            unbindService(serviceConnection);
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key behaves like the title-bar back arrow and asks before reporting an
        // exit result.
        showExitDialog();
    }
}

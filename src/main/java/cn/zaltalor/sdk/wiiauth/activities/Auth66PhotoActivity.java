/*
 * Runs the take-photo step of an ID authentication: a tips page opens the system camera, and the
 * returned bitmap is checked for a face and uploaded with the application response. The bitmap
 * goes through a worker thread that rotates, face-checks and compresses it. The upload is then
 * posted back to the main looper. The request callbacks store the outcome in verifySucceeded,
 * verifyFailed and the inherited errorCode and authFailMessage. The result page, the timeout
 * dialog and the exit dialog read these fields to choose the code sent through AuthUtil before the
 * activity finishes. certToken and authApplResp are set in initData and are read by every
 * reporting path.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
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
import cn.zaltalor.sdk.wiiauth.page.TakePictureTipsPage;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.DialogUtils;
import cn.zaltalor.sdk.wiiauth.util.FaceDetector;
import cn.zaltalor.sdk.wiiauth.util.ImageUtils;
import cn.zaltalor.sdk.wiiauth.util.Logger;

import okhttp3.Call;

public class Auth66PhotoActivity extends BasePageActivity {
    /**
     * Shared by the main thread and the worker task. Each processing step replaces it, it is
     * cleared when no face is found, and it is recycled in onDestroy.
     */
    private Bitmap photo;
    private FaceDetector faceDetector;
    private IDAuthApplResp authApplResp;
    private String certToken;
    /**
     * Set from onSuccess when the returned errorCode is 0. Every reporting path checks it first,
     * so a success is reported as 10000 even if the user later exits.
     */
    private boolean verifySucceeded = false;
    /**
     * Matches the camera result in onActivityResult to the request made in openCamera.
     */
    private int cameraRequestCode = 10086;
    /**
     * Set only when the upload request fails, not when the server returns a non-zero code. Those
     * listeners check it after verifySucceeded to report 10004; if neither flag is set, the stored
     * errorCode and message are reported instead.
     */
    private boolean verifyFailed = false;
    private TakePictureTipsPage tipsPage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faceDetector = new FaceDetector();
        // Cropping is turned off before any photo reaches the detector, so detect is not asked to
        // crop the bitmap.
        faceDetector.setCropEnabled(false);
    }

    @Override
    protected void initData(Bundle extras) {
        super.initData(extras);
        authApplResp = AuthUtil.getIdAuthResp(extras);
        // Read once here and passed to every AuthUtil report, so a missing authorization info in
        // the extras fails at this point.
        certToken = authApplResp.getAuthorizInfo().getCertToken();
    }

    @Override
    public void onPageShown(BasePage page) {
        // The two step states swap between the tips page and the result page, so the title bar
        // marks the current step. Other pages leave the title bar unchanged.
        if (page instanceof TakePictureTipsPage) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setStepStates(10, 11);
        } else if (page instanceof AuthResultPage) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setStepStates(11, 10);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        titleBar.setStepTitles(R.string.wa_get_face, R.string.wa_label_auth_result);
        titleBar.setStepStates(10, 11);
        // The title bar's back button uses the same exit confirmation as the hardware back key.
        setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示是否退出认证流程
                confirmExit();
            }
        });
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Called from initListeners, so the tips page is the first page shown.
        showTipsPage();
    }

    private void showTipsPage() {
        // The page and its listener are created once and reused on later calls.
        if (tipsPage == null) {
            tipsPage = new TakePictureTipsPage(this);
            tipsPage.setBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera opens only when checkPermissions reports both permissions
                    // granted. Otherwise this click does nothing further.
                    if (checkPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        openCamera();
                    }
                }
            });
        }
        switchPage(tipsPage, false);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri tempImageUri = ImageUtils.getTempImageUri(this);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
        intent.putExtra("android.intent.extra.showActionIcons", tempImageUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The result arrives in onActivityResult under cameraRequestCode.
        startActivityForResult(intent, cameraRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes are ignored, leaving the tips page on screen.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            if (data != null) {
                // Reads the bitmap the camera placed in the "data" extra. A null bitmap shows the
                // retry toast and keeps the tips page.
                photo = data.getParcelableExtra("data");
                if (photo == null) {
                    Logger.log(" bitmap null");
                    Toast.makeText(this, "人像采集失败，请重新采集。", Toast.LENGTH_LONG).show();
                    return;
                }

                //进行人脸检测、旋转或者裁切操作
                showLoading(null);
                // The loading dialog stays up until the worker's no-face message or the upload
                // callbacks hide it.
                new Thread(imageProcessTask).start();
            } else {
                Toast.makeText(this, "人像采集失败，请重新采集。", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 展现验证结果的页面
     */
    private void showAuthResult(IDAuthBadgeResp resp, int errorCode) {
        // Lite mode skips the result page and reports at once. It uses the same order as
        // resultClickListener: success, then request failure, then the stored code and message.
        if (WiiAuthConfig.isLiteMode()) {
            if (verifySucceeded) {
                AuthUtil.sendAuthResult(certToken, 10000);
            } else if (verifyFailed) {
                AuthUtil.sendAuthResult(certToken, 10004);
            } else {
                AuthUtil.sendAuthResultWithMessage(certToken, errorCode, authFailMessage);
            }
            finish();
        } else {
            AuthResultPage resultPage = new AuthResultPage(this);
            // In full mode the page shows the response's result string. Its button reports retCode
            // 0 as 10000, and any other retCode with its own message.
            resultPage.setAuth66InputAndPicture(resp.getResStr());
            resultPage.setBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resp.getRetCode() == 0) {
                        AuthUtil.sendAuthResult(certToken, 10000);
                    } else {
                        AuthUtil.sendAuthResultWithMessage(certToken, resp.getRetCode(), resp.getRetMessage());
                    }
                    finish();
                }
            });
            switchPage(resultPage, true);
        }
    }

    /**
     *确认退出
     */
    private void confirmExit() {
        // Confirming the dialog runs exitConfirmListener.
        showDialog("是否退出认证流程？", null, exitConfirmListener);
    }

    /**
     * Runs on a new thread started from onActivityResult. Each step reassigns photo, so detection
     * sees the rotated bitmap and compression sees the detector's output.
     */
    Runnable imageProcessTask = new Runnable() {
        @Override
        public void run() {
            //判断是否需要旋转
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Rotation happens only on API N and later, and only when the EXIF angle is
                // non-zero.
                int exifOrientationDegrees = ImageUtils.getExifRotation(photo);
                if (exifOrientationDegrees != 0)
                    photo = ImageUtils.rotateBitmap(exifOrientationDegrees, photo);
            }

            //进行人脸识别
            photo = faceDetector.detect(photo);

            //未识别到人脸，直接重新采集
            if (!faceDetector.hasFace()) {
                // Hands the no-face case to uiHandler, which clears photo, hides the loading
                // dialog and offers a retake.
                uiHandler.sendEmptyMessage(1);
                return;
            }

            //判断文件是否满足要求，如果不满足则压缩
            photo = ImageUtils.compressBitmapToLimit(photo);

            // Posts the upload to the main looper after delayMs, so the request starts from the
            // main thread rather than the worker.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AuthRequests.requestIdAuthBadge(this, authApplResp, photo, new ApiCallback<IDAuthBadgeResp>() {
                        @Override
                        public void onSuccess(IDAuthBadgeResp data, String resultMsg, int errorCode) {
                            //将验证结果缓存
                            verifySucceeded = errorCode == 0;
                            // The callback parameter shadows the inherited field, so the field is
                            // set through the outer instance for resultClickListener to read
                            // later.
                            Auth66PhotoActivity.this.errorCode = errorCode;
                            authFailMessage = data.getRetMessage();
                            Logger.logResult(resultMsg);

                            hideLoading();
                            showAuthResult(data, errorCode);
                        }

                        @Override
                        public void onFailure(Call call, Exception e) {
                            //将验证结果缓存
                            verifyFailed = true;
                            Logger.log(e.getMessage());

                            hideLoading();
                            //显示超时或者一些错误消息
                            DialogUtils.showTimeoutDialog(Auth66PhotoActivity.this, resultClickListener);
                        }
                    });
                }
            }, delayMs);
        }
    };

    /**
     * Wait in milliseconds between finishing image processing and starting the upload, here 400.
     */
    public final int delayMs = 400;

    View.OnClickListener resultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For example, after onSuccess with errorCode 3, both flags are false. The click then
            // sends code 3 with the server's message.
            if (verifySucceeded) {
                AuthUtil.sendAuthResult(certToken, 10000);
            } else if (verifyFailed) {
                AuthUtil.sendAuthResult(certToken, 10004);
            } else {
                AuthUtil.sendAuthResultWithMessage(certToken, errorCode, authFailMessage);
            }
            finish();
        }
    };

    //用于用户退出认证流程
    View.OnClickListener exitConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exiting reports 10000 only after a successful verification. Every other state,
            // including a request failure, reports 10005.
            if (verifySucceeded) {
                AuthUtil.sendAuthResult(certToken, 10000);
            } else {
                AuthUtil.sendAuthResult(certToken, 10005);
            }
            finish();
        }
    };

    /**
     * Bound to the main looper so the worker can hand UI work back. Only message 1, no face found,
     * is handled.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The bitmap is dropped before the retake. The dialog's click reopens the camera
                // directly, without the tips page's permission check.
                photo = null;
                hideLoading();
                showDialog("无法识别出人脸，请重新拍照", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCamera();
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Recycles the held bitmap only if it is still present and not already recycled, then
        // drops the reference.
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
            photo = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //显示是否退出认证流程
        confirmExit();
    }
}

/*
 * Runs silent liveness detection on camera preview frames and reports the outcome through the
 * activity result. onCreate checks permissions and builds the views and camera config,
 * onPostCreate copies the model asset and initialises the SDK with livenessListener, and onResume
 * opens the camera and registers this activity for preview frames. Frames go to the SDK only after
 * onInitialized sets detecting. The listener shows tips at most every 300 ms, and on success it
 * crops the first returned image around the face, scales it and stores it in FaceImageHolder.
 * Leaving the activity cancels detection and finishes it.
 */
package cn.zaltalor.sdk.wiiauth.senseid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.consts.StoragePaths;
import cn.zaltalor.sdk.wiiauth.senseid.camera.CameraConfig;
import cn.zaltalor.sdk.wiiauth.senseid.camera.SenseCameraPreview;
import cn.zaltalor.sdk.wiiauth.util.ImageUtils;

import com.sensetime.senseid.sdk.liveness.silent.OnLivenessListener;
import com.sensetime.senseid.sdk.liveness.silent.SilentLivenessApi;
import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;
import com.sensetime.senseid.sdk.liveness.silent.common.util.FileUtil;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceOcclusion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Result codes set here: 2 for missing permissions, 3 for camera failure, RESULT_CANCELED (0) from
 * onPause, RESULT_OK on success, and a converted SDK code otherwise.
 */
public class SilentLivenessActivity extends AppCompatActivity implements Camera.PreviewCallback, SenseCameraPreview.CameraStartListener {

    protected TextView tipsView = null;
    protected CameraConfig cameraConfig = null;
    protected SenseCameraPreview cameraPreview = null;
    /**
     * Gate for frame input: onInitialized sets it, and onPause, onError and onDetectOver clear it.
     */
    protected boolean detecting = false;

    /**
     * Created lazily by getStartSound and getOverSound, and released in onDestroy.
     */
    private MediaPlayer startSound;
    private MediaPlayer overSound;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The directory has to exist before the model asset is copied into it.
        File licDir = new File(StoragePaths.sensetimeDir);
        if (!licDir.exists()) {
            licDir.mkdirs();
        }
        FileUtil.copyAssetsToFile(this, "Wa_SenseID_Silent_Liveness.model", StoragePaths.sensetimeDir + "Wa_SenseID_Silent_Liveness.model");
        // Only the model is copied from the assets; the license file is read from the same
        // directory as is.
        SilentLivenessApi.init(this, StoragePaths.sensetimeDir + "Wa_SenseID_Liveness.lic", StoragePaths.sensetimeDir + "Wa_SenseID_Silent_Liveness.model", livenessListener);
        SilentLivenessApi.setFaceDistanceRate(0.1f, 1f);
        SilentLivenessApi.setBrowOcclusion(true);
        // The detection timeout comes from the SDK-wide configuration.
        SilentLivenessApi.setDetectTimeout(WiiAuthConfig.getLvdtTimeout());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // no camera/storage permission
            setResult(2);
            finish();
            // The return skips initViews, so no views, camera config or sounds are set up for an
            // activity that is already finishing.
            return;
        }
        initViews();

    }

    private void initViews() {
        setContentView(R.layout.wa_activity_liveness_silent);
        ImageView logoView = findViewById(R.id.img_wiiauth_logo);
        // try-with-resources closes the stream; if reading fails, the error is printed and the
        // logo stays empty.
        try (InputStream logo = getResources().openRawResource(R.raw.wiiauth_logo)) {
            logoView.setImageBitmap(BitmapFactory.decodeStream(logo));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 在界面底部中间添加版权
        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        TextView tvCopyRight = new TextView(this);
        tvCopyRight.setTextSize(10);
        tvCopyRight.setGravity(Gravity.CENTER);
        tvCopyRight.setCompoundDrawablePadding(3);
        tvCopyRight.setPadding(5, 5, 5, 5);
        tvCopyRight.setTextColor(getResources().getColor(R.color.wa_text_hint));
        tvCopyRight.setText(R.string.wa_copyright);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The margin values are in pixels, so the bottom gap is 10 px whatever the screen density.
        params.setMargins(0, 0, 0, 10);
        tvCopyRight.setLayoutParams(params);
        relativeLayout.addView(tvCopyRight);

        tipsView = findViewById(R.id.tips);
        cameraPreview = findViewById(R.id.camera_preview);
        // Registers this activity so that camera start failures arrive in onCameraError.
        cameraPreview.setStartListener(this);
        int cameraId = WiiAuthConfig.isCameraFront() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Frames are requested at 640x480, and the facing is taken from the configuration.
        cameraConfig = new CameraConfig.CameraConfigBuilder(this)
                .setCameraFacing(cameraId)
                .setPreviewSize(640, 480)
                .build();
        if (WiiAuthConfig.isPlaySound()) {
            getStartSound().start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The preview callback is registered only after the camera starts; any exception from
            // either call ends the activity with result 3.
            cameraPreview.startCamera(cameraConfig);
            cameraConfig.setPreviewCallback(this);
        } catch (Exception e) {
            // camera could not be opened
            setResult(3);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so that frames arriving during teardown are no longer fed to the SDK being
        // cancelled.
        detecting = false;
        SilentLivenessApi.cancel();
        cameraPreview.stopCamera();
        cameraPreview.releaseCamera();
        if (WiiAuthConfig.isPlaySound()) {
            getStartSound().stop();
            getOverSound().stop();
        }
        // Activity.finish passes the current result to the system, so when an earlier path has
        // already finished the activity, this does not replace that result; it decides the result
        // only when the user leaves during detection.
        setResult(Activity.RESULT_CANCELED);
        // The isFinishing check avoids a second finish when a result path already called it.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause only stops the players; they are released with the activity.
        if (startSound != null) {
            startSound.release();
        }
        if (overSound != null) {
            overSound.release();
        }
    }

    @Override
    public void onCameraError() {
        setResult(3);
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive before the SDK reports itself initialised, or after detection ends,
        // are dropped.
        if (!detecting) {
            return;
        }

        // The tip area defaults to the preview's own size and is replaced by the parent's size
        // when the preview is attached.
        int tipsWidth = cameraPreview.getWidth();
        int tipsHeight = cameraPreview.getHeight();
        ViewParent parent = cameraPreview.getParent();
        if (null != parent) {
            View parentView = (View) parent;
            tipsWidth = parentView.getWidth();
            tipsHeight = parentView.getHeight();
        }
        Size size = cameraPreview.getOffsetSize();
        // The rectangle grows by the offset on every side; for example, a 1080x1920 parent with an
        // offset of 0x120 gives (0, -120, 1080, 2040) before toPreviewRect is applied.
        Rect previewRect = new Rect(-size.getWidth(), -size.getHeight(), tipsWidth + size.getWidth(), tipsHeight + size.getHeight());

        // Each frame is passed as NV21 with the camera config's rotation and mirror flag.
        SilentLivenessApi.inputData(data, PixelFormat.NV21, cameraConfig.getRotation(), cameraPreview.toPreviewRect(previewRect), true, cameraConfig.isMirror());
    }

    private OnLivenessListener livenessListener = new OnLivenessListener() {

        // Starts at 0, so the first status update passes the throttle.
        private long lastUpdateTime;

        @Override
        public void onInitialized() {
            detecting = true;
        }

        @Override
        public void onStatusUpdate(int status, FaceOcclusion occlusion, int distStatus) {
            long nowTime = SystemClock.elapsedRealtime();
            long deltaTime = nowTime - lastUpdateTime;
            // Updates that arrive within 300 ms of the last tip shown are discarded, not queued.
            if (deltaTime < 300) {
                return;
            }
            // The branch order sets the priority: frontal face, too close, hold still, occlusion,
            // too far, and then the generic detecting message.
            if (status == 1) {
                showTips("请正脸面对手机");
            } else if (distStatus == -1) {
                showTips("请远离一些");
            } else if (status == 2) {
                showTips("请保持不动");
            } else if (status == 3) {
                // list the occluded face parts, separated by "、"
                StringBuilder builder = new StringBuilder();
                boolean hasPrev = false;
                if (occlusion.getBrowOcclusionState() == 2) {
                    builder.append("眉毛");
                    hasPrev = true;
                }
                if (occlusion.getEyeOcclusionState() == 2) {
                    builder.append(hasPrev ? "、" : "");
                    builder.append("眼部");
                    hasPrev = true;
                }
                if (occlusion.getNoseOcclusionState() == 2) {
                    builder.append(hasPrev ? "、" : "");
                    builder.append("鼻部");
                    hasPrev = true;
                }
                if (occlusion.getMouthOcclusionState() == 2) {
                    builder.append(hasPrev ? "、" : "");
                    builder.append("嘴部");
                }
                showTips(String.format("请勿遮挡%s", builder.toString()));
            } else if (distStatus == 1) {
                showTips("请靠近一些");
            } else {
                showTips("活体检测中");
            }
            // The timestamp is refreshed only when a tip is actually shown.
            lastUpdateTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onError(ResultCode resultCode) {
            detecting = false;
            // SDK error codes are mapped to activity result codes before finishing.
            setResult(ResultCodeConverter.toResultCode(resultCode));
            finish();
        }

        @Override
        public void onDetectOver(ResultCode resultCode, byte[] bestImage, List encryptImages, Rect faceRect) {
            detecting = false;
            switch (resultCode) {
                case OK:
                    if (WiiAuthConfig.isPlaySound()) {
                        SilentLivenessActivity.this.getOverSound().start();
                        // Sleeping for the sound's duration blocks the callback thread, so finish
                        // is delayed until the sound has played.
                        SystemClock.sleep(SilentLivenessActivity.this.getOverSound().getDuration());
                    }
                    setResult(Activity.RESULT_OK);
                    // Without an image or a face rect, nothing is written, and FaceImageHolder
                    // keeps whatever it held before.
                    if (null != encryptImages && !encryptImages.isEmpty() && null != faceRect) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) encryptImages.get(0), 0, ((byte[]) encryptImages.get(0)).length);
                        final int IMAGE_SHORT_EDGE = 150;
                        final int IMAGE_LONG_EDGE = 200;
                        // Integer division truncates at each step. Example with face rect (200,
                        // 150, 400, 400) in a 640x480 image: shortEdge = 250/5*6 = 300, longEdge =
                        // 550/4*3 = 411, newWidth = 211, newX = 95, newY = max(0, 150-225) = 0, rw
                        // = 505-95 = 410, rh = 475-0 = 475.
                        int newHeight = faceRect.height();
                        int shortEdge = (newHeight / 5 * 6);// 高度
                        int longEdge = (newHeight + shortEdge) / 4 * 3;// 宽度
                        int newWidth = longEdge - faceRect.width();
                        int newX = faceRect.left - newWidth / 2 < 0 ? 0 : faceRect.left - newWidth / 2;
                        int newY = faceRect.top - shortEdge / 4 * 3 < 0 ? 0 : faceRect.top - shortEdge / 4 * 3;
                        // The right and bottom edges are clamped to the bitmap's size, so the crop
                        // stays inside the image.
                        int rw = faceRect.right + newWidth / 2 > bitmap.getWidth() ? bitmap.getWidth() : faceRect.right + newWidth / 2;
                        rw = rw - newX;
                        int rh = faceRect.bottom + shortEdge / 4 > bitmap.getHeight() ? bitmap.getHeight() : faceRect.bottom + shortEdge / 4;
                        rh = rh - newY;
                        bitmap = Bitmap.createBitmap(bitmap, newX, newY, rw, rh);
                        // Scales and centre-crops the result to 150 wide by 200 high, and recycles
                        // the intermediate bitmap.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, IMAGE_SHORT_EDGE, IMAGE_LONG_EDGE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        FaceImageHolder.setFaceImage(ImageUtils.bitmapToJpegBytes(bitmap));
                    }
                    break;
                default:
                    // Any result code other than OK is converted and returned, and no face image
                    // is stored.
                    setResult(ResultCodeConverter.toResultCode(resultCode));
                    break;
            }
            finish();
        }
    };

    private void showTips(final String msg) {
        // The text update runs on the UI thread, immediately if the caller is already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tipsView.setText(msg);
            }
        });
    }

    private MediaPlayer getStartSound() {
        if (startSound == null) {
            startSound = MediaPlayer.create(this, R.raw.detect_start);
        }
        return startSound;
    }

    private MediaPlayer getOverSound() {
        if (overSound == null) {
            overSound = MediaPlayer.create(this, R.raw.detect_over);
        }
        return overSound;
    }

    /**
     * A null or empty list counts as granted, as does any version below Android M; otherwise the
     * check stops at the first permission that is not granted.
     */
    protected boolean checkPermissions(String... permissions) {
        if (null == permissions || permissions.length < 1) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                return false;
            }
        }
        return true;
    }
}

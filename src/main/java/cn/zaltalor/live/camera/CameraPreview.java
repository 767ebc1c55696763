/*
 * Opens one Android camera, fixes its preview size and rotation, and streams each preview frame to
 * a CWPreviewCallback with the size, rotation, requested facing and a running count. cwStartCamera
 * and the surface callbacks meet through mSurfaceReady: the preview starts in whichever comes
 * last, the camera opening or the surface being created. Callers set orientation, facing and
 * callback before cwStartCamera, which reads the orientation and facing once. cwStopCamera
 * releases the camera so that it can be opened again.
 */
package cn.zaltalor.live.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 活体检测的相机预览：打开相机并把每一帧 NV21 数据交给 CWPreviewCallback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraPreview";
    /**
     * Target preview area. closestSize picks the supported size whose pixel count is nearest to
     * 640×480, so 640×480 itself wins over 1280×720 or 320×240.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    public interface CWPreviewCallback {
        /**
         * @param rotation 帧顺时针旋转到正向所需的角度
         * @param inCnt    本次开启相机以来的帧序号，从 1 开始
         */
        void onCWPreviewFrame(byte[] bytes, int width, int height, int rotation, int cameraId, int inCnt);
    }

    private Camera mCamera;
    /** LiveActivity hands a facing (CAMERA_FACING_FRONT / BACK); the camera opened is the first with it */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    private CWPreviewCallback mCallback;
    private boolean mSurfaceReady;
    private int mWidth;
    private int mHeight;
    /**
     * Clockwise degrees handed to the callback. The value is fixed for each cwStartCamera.
     */
    private int mRotation;
    private int mFrameCount;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    public void setCWPreviewCallback(CWPreviewCallback callback) {
        mCallback = callback;
    }

    public void cwStartCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int index = 0;
            // With no camera of the requested facing, index stays 0 and that camera is opened.
            for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                if (info.facing == mCameraId) {
                    index = i;
                }
            }
            mCamera = Camera.open(index);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = closestSize(params);
            params.setPreviewSize(size.width, size.height);
            mCamera.setParameters(params);
            mWidth = size.width;
            mHeight = size.height;

            Camera.getCameraInfo(index, info);
            // Worked example: a front camera reporting orientation 270 gives mRotation 270 and
            // display orientation 90 in portrait, and 0 and 0 in landscape. A back camera
            // reporting 90 gives 90 in portrait and 0 in landscape.
            int degrees = mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mRotation = (info.orientation + degrees) % 360;
                // 前置预览是镜像的，显示方向要反过来补偿
                mCamera.setDisplayOrientation((360 - mRotation) % 360);
            } else {
                mRotation = (info.orientation - degrees + 360) % 360;
                mCamera.setDisplayOrientation(mRotation);
            }
            // Reset on each opening so that frame numbers in onCWPreviewFrame restart at 1.
            mFrameCount = 0;
            mCamera.setPreviewCallback(this);
            // If the surface does not exist yet, surfaceCreated starts the preview later.
            if (mSurfaceReady) {
                startPreview();
            }
        } catch (RuntimeException e) {
            // Failures from open, from the parameters or from an empty size list end here; an
            // empty list makes closestSize return null and size.width throw. cwStopCamera frees a
            // camera that was already opened.
            Log.e(TAG, "open camera " + mCameraId + " failed", e);
            cwStopCamera();
        }
    }

    public void cwStopCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is detached before stopping, so no frame reaches mCallback after release.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    private Camera.Size closestSize(Camera.Parameters params) {
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Strict less-than keeps the earlier size when two sizes tie.
            if (best == null || Math.abs(size.width * size.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)
                    < Math.abs(best.width * best.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
                best = size;
            }
        }
        return best;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCallback != null) {
            // mCameraId here is the facing value, not the index of the opened camera.
            mCallback.onCWPreviewFrame(data, mWidth, mHeight, mRotation, mCameraId, ++mFrameCount);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            // Only the preview stops. The camera stays open, so surfaceCreated can restart the
            // preview.
            mCamera.stopPreview();
        }
    }
}

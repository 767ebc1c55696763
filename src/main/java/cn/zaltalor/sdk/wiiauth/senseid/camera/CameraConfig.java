/*
 * Describes which camera and preview size the silent-liveness preview asks for; it is built once
 * through CameraConfigBuilder and then handed to SenseCameraPreview. The builder fixes the facing
 * and the requested size. startCamera later writes the opened camera and its mounting angle into
 * the package-private fields. Only after that do getRotation and setPreviewCallback act on a real
 * camera and angle.
 */
package cn.zaltalor.sdk.wiiauth.senseid.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 静默活体的相机参数：朝向与期望预览尺寸；SenseCameraPreview.startCamera 打开相机后记下相机及其安装角度.
 */
public class CameraConfig {
    final Context context;
    final int cameraFacing;
    final int previewWidth;
    final int previewHeight;
    /**
     * Null until SenseCameraPreview.startCamera opens a camera, and null again after
     * releaseCamera.
     */
    Camera camera;
    int cameraOrientation;

    private CameraConfig(CameraConfigBuilder builder) {
        context = builder.context;
        cameraFacing = builder.cameraFacing;
        previewWidth = builder.previewWidth;
        previewHeight = builder.previewHeight;
    }

    /**
     * 帧顺时针旋转到正向所需的角度，按相机安装角度与当前屏幕方向计算.
     */
    public int getRotation() {
        int degrees = displayDegrees();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 with the screen at ROTATION_90 gives (270 +
            // 90) % 360 = 0.
            return (cameraOrientation + degrees) % 360;
        }
        // Adding 360 keeps the value non-negative: a back camera at 90 with the screen at 270
        // gives (90 - 270 + 360) % 360 = 180.
        return (cameraOrientation - degrees + 360) % 360;
    }

    /**
     * 前置摄像头的画面是镜像的.
     */
    public boolean isMirror() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 设置已打开相机的帧回调.
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        // Before startCamera or after releaseCamera the call does nothing, and the callback is not
        // kept for later.
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    private int displayDegrees() {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static class CameraConfigBuilder {
        private final Context context;
        /**
         * Defaults are the front camera and a requested 640x480 preview.
         */
        private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        private int previewWidth = 640;
        private int previewHeight = 480;

        public CameraConfigBuilder(Context context) {
            this.context = context;
        }

        public CameraConfigBuilder setCameraFacing(int cameraFacing) {
            this.cameraFacing = cameraFacing;
            return this;
        }

        public CameraConfigBuilder setPreviewSize(int width, int height) {
            previewWidth = width;
            previewHeight = height;
            return this;
        }

        public CameraConfig build() {
            return new CameraConfig(this);
        }
    }
}

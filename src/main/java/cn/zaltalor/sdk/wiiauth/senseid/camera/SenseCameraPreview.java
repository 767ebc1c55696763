/*
 * Opens the camera a CameraConfig asks for and shows its preview in a child SurfaceView that
 * covers this view at the frame's aspect ratio, centred and cropped. startCamera and
 * surfaceCreated may come in either order, and whichever runs second starts the preview.
 * getOffsetSize and toPreviewRect use the laid-out child size to map view coordinates onto the
 * upright frame. releaseCamera frees the camera that stopCamera only pauses.
 */
package cn.zaltalor.sdk.wiiauth.senseid.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;

import java.io.IOException;

/**
 * 静默活体的相机预览：预览画面按比例铺满本视图(居中裁剪)，超出部分即 getOffsetSize.
 */
public class SenseCameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    public interface CameraStartListener {
        /**
         * 相机已打开，但预览无法开始.
         */
        void onCameraError();
    }

    private final SurfaceView surfaceView;
    private CameraStartListener startListener;
    private CameraConfig config;
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether startCamera can start
     * the preview at once or must leave it to surfaceCreated.
     */
    private boolean surfaceReady;
    /** 预览帧转正后的宽高. */
    private int frameWidth;
    private int frameHeight;

    public SenseCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    public void setStartListener(CameraStartListener startListener) {
        this.startListener = startListener;
    }

    /**
     * 打开 config 所要朝向的相机；没有该朝向的相机或相机打不开时抛出 RuntimeException.
     */
    public void startCamera(CameraConfig config) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // The loop stops at the first camera with the wanted facing, so info still holds that
        // camera's data when its orientation is read below.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == config.cameraFacing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new RuntimeException("no camera facing " + config.cameraFacing);
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = null;
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            // Keeps the size whose pixel count is nearest the requested one, with earlier entries
            // winning ties: asking for 640x480 (307200) between 1280x720 and 640x360 picks
            // 640x360, which is off by 76800.
            if (size == null || Math.abs(s.width * s.height - config.previewWidth * config.previewHeight)
                    < Math.abs(size.width * size.height - config.previewWidth * config.previewHeight)) {
                size = s;
            }
        }
        params.setPreviewSize(size.width, size.height);
        camera.setParameters(params);
        config.camera = camera;
        config.cameraOrientation = info.orientation;
        int rotation = config.getRotation();
        // 前置预览是镜像的，显示方向要反过来补偿
        camera.setDisplayOrientation(config.isMirror() ? (360 - rotation) % 360 : rotation);
        // A 90 or 270 rotation swaps the sides, so a 640x480 preview becomes a 480x640 upright
        // frame.
        frameWidth = rotation % 180 == 0 ? size.width : size.height;
        frameHeight = rotation % 180 == 0 ? size.height : size.width;
        this.config = config;
        requestLayout();
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            config.camera.setPreviewDisplay(surfaceView.getHolder());
            config.camera.startPreview();
        } catch (IOException | RuntimeException e) {
            if (startListener != null) {
                startListener.onCameraError();
            }
        }
    }

    public void stopCamera() {
        if (config != null && config.camera != null) {
            config.camera.stopPreview();
        }
    }

    public void releaseCamera() {
        if (config != null && config.camera != null) {
            config.camera.setPreviewCallback(null);
            config.camera.release();
            // Setting the camera to null makes later stopCamera, releaseCamera and surfaceCreated
            // calls skip it.
            config.camera = null;
        }
    }

    /**
     * 预览画面在每一侧超出本视图的宽与高.
     */
    public Size getOffsetSize() {
        return new Size((surfaceView.getWidth() - getWidth()) / 2, (surfaceView.getHeight() - getHeight()) / 2);
    }

    /**
     * 把本视图坐标系中的矩形换算到转正后的预览帧坐标系.
     */
    public Rect toPreviewRect(Rect rect) {
        int sw = surfaceView.getWidth();
        int sh = surfaceView.getHeight();
        // Before layout or before startCamera there is nothing to scale by, so an unchanged copy
        // is returned.
        if (sw == 0 || sh == 0 || frameWidth == 0) {
            return new Rect(rect);
        }
        Size offset = getOffsetSize();
        // Shifts by the cropped margin, then scales child pixels to frame pixels. With a 1440x1920
        // child over a 1080x1920 view and a 480x640 frame, left 0 becomes (0 + 180) * 480 / 1440 =
        // 60.
        return new Rect((rect.left + offset.getWidth()) * frameWidth / sw,
                (rect.top + offset.getHeight()) * frameHeight / sh,
                (rect.right + offset.getWidth()) * frameWidth / sw,
                (rect.bottom + offset.getHeight()) * frameHeight / sh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int cw = w;
        int ch = h;
        if (frameWidth > 0 && frameHeight > 0) {
            // Compares aspect ratios by cross-multiplying, then stretches the side that falls
            // short so that one dimension overflows. Example: a 1080x1920 view and a 480x640 frame
            // give a 1440x1920 child.
            if (w * frameHeight > h * frameWidth) {
                ch = w * frameHeight / frameWidth;
            } else {
                cw = h * frameWidth / frameHeight;
            }
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        surfaceView.layout((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (config != null && config.camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera stays open, so the next surfaceCreated restarts the preview.
        stopCamera();
    }
}

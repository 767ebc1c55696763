/*
 * Feeds an even-width RGB_565 copy of the photo to the platform detector and keeps only the first
 * face. The crop is sized from that face's eyes distance and cut from the original bitmap. hasFace
 * is rewritten on every call, whether or not cropping is on.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

/**
 * 照片人脸检测：用系统的 android.media.FaceDetector 找人脸，开启裁剪时返回人脸周围的区域。
 * 一个实例可重复使用，hasFace() 反映最近一次 detect() 的结果。
 */
public class FaceDetector {
    private static final String TAG = "FaceDetector";
    private static final int MAX_FACES = 1;

    private boolean hasFace = false;
    private boolean cropEnabled = true;
    private boolean debugMode = false;

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean hasFace() {
        return hasFace;
    }

    /**
     * 检测照片中的人脸。未找到人脸或未开启裁剪时返回原图，否则返回以人脸为中心的裁剪图。
     */
    public Bitmap detect(Bitmap bitmap) {
        // 系统检测器只接受 RGB_565 且宽度为偶数的位图
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight();
        // Example: a photo 641 pixels wide is checked as 640 wide, while the crop below still uses
        // the full original.
        Bitmap rgb565 = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                .copy(Bitmap.Config.RGB_565, false);

        android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, height, MAX_FACES).findFaces(rgb565, faces);
        hasFace = count > 0;
        if (debugMode) {
            Log.d(TAG, "faces found: " + count);
        }
        if (!hasFace || !cropEnabled) {
            // Returns the very bitmap passed in, not a copy.
            return bitmap;
        }

        PointF mid = new PointF();
        faces[0].getMidPoint(mid);
        float eyes = faces[0].eyesDistance();
        if (debugMode) {
            Log.d(TAG, "mid point: " + mid.x + "," + mid.y + " eyes distance: " + eyes);
        }
        // 以两眼中点为基准，左右各 2 倍眼距，上 2 倍、下 3 倍眼距（含额头和下巴），超出部分截到图内
        int left = Math.max(0, (int) (mid.x - 2 * eyes));
        int top = Math.max(0, (int) (mid.y - 2 * eyes));
        int right = Math.min(bitmap.getWidth(), (int) (mid.x + 2 * eyes));
        int bottom = Math.min(height, (int) (mid.y + 3 * eyes));
        // Example: midpoint (300, 400) with eyes 60 apart gives left 180, top 280, right 420 and
        // bottom 580, a 240x300 crop; near an edge the clamped box is smaller and no longer
        // centred.
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}

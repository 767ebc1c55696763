/*
 * Stand-in: a Robolectric shadow for the native face finder behind android.media.FaceDetector,
 * which Robolectric lacks (its native calls find nothing here). It takes the largest skin-toned
 * region of the bitmap as a face and reports its mid-point and eye distance from that region.
 * Enable it in a test with @Config(shadows = ShadowFaceDetector.class).
 */
package cn.zaltalor.stubs.shadow;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private int width;
    private float[] found; // 找到的人脸：中点 x、中点 y、眼距、置信度

    /**
     * maxFaces is ignored in this shadow, so fft_detect reports at most one face, whereas
     * Android's detector can report up to maxFaces.
     */
    @Implementation
    protected int fft_initialize(int width, int height, int maxFaces) {
        // 原生检测器每次处理两个像素，宽度必须为偶数
        if (width % 2 != 0) {
            throw new IllegalArgumentException("width must be even");
        }
        this.width = width;
        return 0;
    }

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("only RGB_565 bitmaps are supported");
        }
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] skin = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            skin[i] = isSkin(pixels[i]);
        }

        // 最大的四连通肤色区域及其外接框
        int best = 0, bl = 0, bt = 0, br = 0, bb = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) continue;
            skin[start] = false;
            queue.add(start);
            int size = 0, l = width, t = height, r = 0, b = 0;
            while (!queue.isEmpty()) {
                int p = queue.poll();
                int x = p % width, y = p / width;
                size++;
                l = Math.min(l, x);
                r = Math.max(r, x);
                t = Math.min(t, y);
                b = Math.max(b, y);
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, p - width, p + width};
                for (int n : next) {
                    if (n >= 0 && n < skin.length && skin[n]) {
                        skin[n] = false;
                        queue.add(n);
                    }
                }
            }
            if (size > best) {
                best = size;
                bl = l;
                bt = t;
                br = r;
                bb = b;
            }
        }

        // 人脸要有一定大小（至少 1/100 的画面），形状为竖直或接近方形，且大体填满外接框
        int w = br - bl + 1, h = bb - bt + 1;
        float fill = best / (float) (w * h);
        if (best * 100 < pixels.length || h < w * 3 / 4 || h > w * 2 || fill < FaceDetector.Face.CONFIDENCE_THRESHOLD) {
            found = null;
            return 0;
        }
        // 两眼约在脸高 2/5 处，眼距约为脸宽的一半
        found = new float[]{bl + w / 2f, bt + h * 0.4f, w / 2f, fill};
        return 1;
    }

    /**
     * The index i is ignored here, so every call copies the single stored face, whereas Android's
     * detector fills in the i-th face it found.
     */
    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        ReflectionHelpers.setField(face, "mMidPointX", found[0]);
        ReflectionHelpers.setField(face, "mMidPointY", found[1]);
        ReflectionHelpers.setField(face, "mEyesDist", found[2]);
        ReflectionHelpers.setField(face, "mConfidence", found[3]);
    }

    /** RGB 肤色规则：偏红、红绿蓝有足够差异。 */
    private static boolean isSkin(int color) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }
}

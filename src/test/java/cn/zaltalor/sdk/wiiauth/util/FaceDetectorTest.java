/*
 * Runs FaceDetector under ShadowFaceDetector on synthetic photos: a flat wall colour with an
 * optional skin-toned oval. detect returns either a crop or the same bitmap, and hasFace reports
 * on the latest call. skinPixels counts exact SKIN pixels, so equal counts show a crop kept the
 * whole oval.
 */
package cn.zaltalor.sdk.wiiauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zaltalor.stubs.shadow.ShadowFaceDetector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class FaceDetectorTest {
    /**
     * Both colours are fully opaque, so pixels can be compared for exact equality.
     */
    private static final int SKIN = 0xFFE0AC8C;
    private static final int WALL = 0xFF3060A0;

    /** A wall-coloured photo with a skin-toned oval of radii rx, ry at (cx, cy); rx 0 = no face. */
    private static Bitmap photo(int width, int height, int cx, int cy, int rx, int ry) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Normalised distance from the oval's centre; a pixel is skin when dx² + dy² ≤ 1, e.g.
            // the centre (120, 150) gives 0. The rx > 0 test comes first, so the division by a
            // zero radius never decides the colour.
            float dx = (i % width - cx) / (float) rx, dy = (i / width - cy) / (float) ry;
            pixels[i] = rx > 0 && dx * dx + dy * dy <= 1 ? SKIN : WALL;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int skinPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) {
            if (p == SKIN) n++;
        }
        return n;
    }

    @Test
    public void findsTheFaceAndCropsAroundIt() {
        FaceDetector detector = new FaceDetector();
        Bitmap withFace = photo(300, 400, 120, 150, 40, 50);

        Bitmap cropped = detector.detect(withFace);

        assertTrue(detector.hasFace());
        assertTrue(cropped.getWidth() < 300 && cropped.getHeight() < 400);
        // Equal skin counts mean the crop lost no pixel of the oval.
        assertEquals(skinPixels(withFace), skinPixels(cropped));

        Bitmap noFace = photo(300, 400, 0, 0, 0, 0);
        // With no face the same instance comes back, and hasFace reflects this latest call.
        assertSame(noFace, detector.detect(noFace));
        assertFalse(detector.hasFace());
    }

    @Test
    public void withCropOffAnOddWidthPhotoComesBackWhole() {
        FaceDetector detector = new FaceDetector();
        // With cropping off, a photo of odd width 301 still comes back as the same instance while
        // the face is found.
        detector.setCropEnabled(false);
        Bitmap withFace = photo(301, 400, 150, 200, 60, 75);

        assertSame(withFace, detector.detect(withFace));
        assertTrue(detector.hasFace());
    }
}

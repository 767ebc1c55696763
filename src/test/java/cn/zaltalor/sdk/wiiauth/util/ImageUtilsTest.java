package cn.zaltalor.sdk.wiiauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void rotatesAndKeepsJpegUnderLimit() {
        // rotation: a plain bitmap carries no EXIF turn; a quarter turn swaps width and height
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        assertEquals(0, ImageUtils.getExifRotation(bitmap));
        Bitmap rotated = ImageUtils.rotateBitmap(90, bitmap);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());

        // size limit: a small image is kept as it is, a noisy large one is scaled until under the limit
        assertSame(bitmap, ImageUtils.compressBitmapToLimit(bitmap));
        Bitmap noisy = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 800; x++) {
                noisy.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        assertTrue(ImageUtils.bitmapToJpegBytes(noisy).length > ImageUtils.SIZE_LIMIT);
        Bitmap compressed = ImageUtils.compressBitmapToLimit(noisy);
        assertTrue(ImageUtils.bitmapToJpegBytes(compressed).length <= ImageUtils.SIZE_LIMIT);
        assertTrue(compressed.getWidth() < 800);
        assertEquals(compressed.getWidth(), compressed.getHeight());
    }
}

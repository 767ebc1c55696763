package cn.zaltalor.sdk.wiiauth.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 拍照人像的处理：旋转、压缩与编码。
 */
public class ImageUtils {
    /**
     * Largest JPEG (bytes) of a portrait sent to the server.
     */
    public static final int SIZE_LIMIT = 100 * 1024;
    private static final int JPEG_QUALITY = 90;

    /**
     * A file in the app's cache for the camera's capture.
     */
    public static Uri getTempImageUri(Context context) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return Uri.fromFile(new File(dir, "wa_photo_temp.jpg"));
    }

    /**
     * The rotation (0, 90, 180 or 270 degrees) that the image's EXIF orientation asks for, read
     * from the bitmap's JPEG form; 0 when it holds none. Needs API 24 (ExifInterface on a stream).
     */
    public static int getExifRotation(Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bitmapToJpegBytes(bitmap)));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The bitmap turned clockwise by the given degrees.
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap itself when its JPEG (bitmapToJpegBytes) is within SIZE_LIMIT, else a copy scaled
     * down until it is.
     */
    public static Bitmap compressBitmapToLimit(Bitmap bitmap) {
        Bitmap result = bitmap;
        int size = bitmapToJpegBytes(result).length;
        while (size > SIZE_LIMIT && result.getWidth() > 1 && result.getHeight() > 1) {
            // JPEG size grows about with the pixel count: scale by the square root of the excess,
            // a little more to land under the limit.
            float scale = Math.min(0.9f, (float) Math.sqrt((double) SIZE_LIMIT / size));
            result = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (result.getWidth() * scale)),
                    Math.max(1, (int) (result.getHeight() * scale)), true);
            size = bitmapToJpegBytes(result).length;
        }
        return result;
    }

    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }
}

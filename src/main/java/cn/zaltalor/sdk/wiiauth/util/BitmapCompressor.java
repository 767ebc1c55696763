package cn.zaltalor.sdk.wiiauth.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 图片压缩为 JPEG 字节.
 */
public class BitmapCompressor {
    private static final int QUALITY = 90;

    public static byte[] compressToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        return out.toByteArray();
    }
}

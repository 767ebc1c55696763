package cn.zaltalor.sdk.wiiauth.util;

import android.graphics.Bitmap;

/**
 * 图片压缩为 JPEG 字节.
 */
public class BitmapCompressor {

    public static byte[] compressToBytes(Bitmap bitmap) {
        return ImageUtils.bitmapToJpegBytes(bitmap);
    }
}

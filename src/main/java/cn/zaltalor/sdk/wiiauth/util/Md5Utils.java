/*
 * Computes MD5 digests, either of a whole raw resource streamed through a fixed buffer or of an
 * in-memory byte array. Both turn the digest into upper-case hex through one shared helper. A read
 * failure or a missing algorithm comes back as null rather than as an exception.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * MD5 of a raw resource as upper-case hex, or null when it cannot be read.
     */
    public static String md5OfRawResource(Context context, int resId) {
        // An unknown resource id raises Resources.NotFoundException, which is a RuntimeException,
        // so it also ends in null. The stream is closed on every path.
        try (InputStream in = context.getResources().openRawResource(resId)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream. Each pass feeds exactly the n bytes just
            // read, so a last partial buffer is not hashed in full.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return null;
        }
    }

    /**
     * MD5 of the bytes as upper-case hex.
     */
    public static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking gives the unsigned value, so byte -1 becomes 255 and prints as FF. Every
            // byte gives exactly two digits, so a 16-byte MD5 gives 32 characters.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

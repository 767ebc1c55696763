/*
 * Turns a byte array into text with exactly two hex digits per byte.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.util;

public class HexUtil {
    /** 小写十六进制，无分隔符；null 为空串 */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift removes sign extension, so byte -1 gives "ff" and not a
            // negative digit; forDigit returns lowercase letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

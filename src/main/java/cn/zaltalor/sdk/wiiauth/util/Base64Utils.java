package cn.zaltalor.sdk.wiiauth.util;

import android.util.Base64;

public class Base64Utils {

    /**
     * Base64 without line breaks, as the server reads it; null stays null.
     */
    public static String encodeBase64(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

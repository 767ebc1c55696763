/*
 * Keeps one process-wide token string in a static field; it starts empty and changes only through
 * setToken.
 */
package cn.zaltalor.sdk.wiiauth.consts;

public class TokenHolder {
    private static String token = "";

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        TokenHolder.token = token;
    }
}

/*
 * Holds the fixed version strings of the liveness and card-reader components, both 1.0, behind
 * static getters.
 */
package cn.zaltalor.sdk.wiiauth.util;

/**
 * 控件版本号，随认证申请上报给服务端。
 */
public class SdkVersion {
    private static final String LIVENESS_VERSION = "1.0";
    private static final String READER_VERSION = "1.0";

    public static String getLivenessVersion() {
        return LIVENESS_VERSION;
    }

    public static String getReaderVersion() {
        return READER_VERSION;
    }
}

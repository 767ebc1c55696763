/*
 * Holds SDK settings in static fields that the authentication flow reads through the static
 * getters. The only way to change them is the shared Config instance from getConfig. Its setters
 * write straight into the outer static fields and return the same instance, so calls can be
 * chained. A new value affects every later read for the rest of the process.
 */
package cn.zaltalor.sdk.wiiauth;

import cn.zaltalor.sdk.wiiauth.consts.LiveConst;

/**
 * Sdk设置与配置信息
 *
 */
@SuppressWarnings({"unused", "SameParameterValue","WeakerAccess"})
public class WiiAuthConfig {
    private static boolean sLiteMode;
    private static boolean sCameraFront = true;
    private static boolean sPlaySound = false;
    // The default liveness detection time is 8000 ms.
    private static long sLvdtTimeout = 8 * 1000;
    // This is the only Config instance, because Config's constructor is private.
    private static final Config CONFIG = new Config();
    // Auth66Activity compares this value with CLOUD_WALK_TYPE. Any other value, including null,
    // skips the backend liveness check.
    private static String liveType=LiveConst.CLOUD_WALK_TYPE;

    public static Config getConfig() {
        return CONFIG;
    }

    public static boolean isLiteMode() {
        return sLiteMode;
    }

    public static boolean isCameraFront() {
        return sCameraFront;
    }

    public static boolean isPlaySound() {
        return sPlaySound;
    }

    public static long getLvdtTimeout() {
        return sLvdtTimeout;
    }

    public static String getLiveType() {
        return liveType;
    }

    /**
     * SDK的功能开关以及一些简单参数配置.
     */
    public static class Config {

        private Config() {
        }

        /**
         * 是否启用简化模式(默认false)
         * <p>
         * 启用后认证结束时直接返回认证结果，不显示认证结果页
         *
         * @param liteMode true-启用简化模式；否则不启用
         * @return 配置集合
         */
        public Config setLiteMode(boolean liteMode) {
            sLiteMode = liteMode;
            return this;
        }

        /**
         * 拍照采集摄像头选择（默认前置摄像头）
         *
         * @param cameraFront true-前置；否则后置
         * @return 配置集合
         */
        public Config setCameraFront(boolean cameraFront) {
            sCameraFront = cameraFront;
            return this;
        }

        /**
         * 视频活体检测时长
         *
         * @param timeout 单位毫秒，至少3000，默认8000。
         * @return 配置集合
         */
        public Config setLvdtTimeout(long timeout) {
            // Values below 3000 are raised to 3000, so 2000 becomes 3000 while 5000 is kept as it
            // is.
            if (timeout < 3000) {
                sLvdtTimeout = 3000;
            } else {
                sLvdtTimeout = timeout;
            }
            return this;
        }

        /**
         * 活体检测类型
         *
         * @param liveType 默认cloudWalk，此时会先进行活体后台校验再进行身份信息核验
         * @return 配置集合
         */
        public Config setLiveType(String liveType) {
            // The value is not checked, so any string is stored as given.
            WiiAuthConfig.liveType = liveType;
            return this;
        }

        /**
         * 视频活体检测是否语音提示
         *
         * @param playSound true - 语音提示，false - 不播放语音
         * @return 配置集合
         */
        public Config setPlaySound(boolean playSound) {
            sPlaySound = playSound;
            return this;
        }
    }
}

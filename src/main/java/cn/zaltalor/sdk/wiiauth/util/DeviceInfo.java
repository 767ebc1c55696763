/*
 * Reports whether Build.BRAND, lower-cased with Locale.ROOT, matches one of four listed brands; a
 * null brand gives false.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

public class DeviceInfo {
    /** 这些品牌的手机默认关闭 OTG（且会自动关闭），读卡前需提示用户打开 */
    private static final String[] RESTRICTED_BRANDS = {"oppo", "vivo", "realme", "oneplus"};

    public static boolean isRestrictedBrand() {
        return Build.BRAND != null
                && Arrays.asList(RESTRICTED_BRANDS).contains(Build.BRAND.toLowerCase(Locale.ROOT));
    }
}

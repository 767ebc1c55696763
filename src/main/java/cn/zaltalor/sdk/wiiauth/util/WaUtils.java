package cn.zaltalor.sdk.wiiauth.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import cn.zaltalor.sdk.wiiauth.activities.AuthEntryActivity;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;

/**
 * 宿主与 SDK 之间的约定：结果广播的 action、extras 键，以及 SDK 版本。
 */
public class WaUtils {
    private static final String WA_HOST = "rz.weijing.gov.cn";
    private static final String WA_SDK_VERSION = "1.0";
    private static final String KEY_RESULT = "wa_auth_result";
    /**
     * Extras key under which launchAuth hands the AuthRequestContent to AuthEntryActivity.
     */
    static final String KEY_REQUEST = "wa_auth_request";
    private static final String WA_RECEIVER_ACTION = "cn.zaltalor.sdk.wiiauth.ACTION_AUTH_RESULT";
    static final String NIA_RECEIVER_ACTION = "cn.zaltalor.sdk.wiiauth.ACTION_NIA_AUTH_RESULT";

    /**
     * 发起认证：打开 AuthEntryActivity，认证请求放在其 extras 中。结果经 getWaIntentFilter 的广播返回。
     */
    public static void launchAuth(Activity activity, AuthRequestContent request) {
        Intent intent = new Intent(activity, AuthEntryActivity.class);
        intent.putExtra(KEY_REQUEST, request);
        activity.startActivity(intent);
    }

    /**
     * The identity server's host, sent with each request as its additional check.
     */
    public static String getWaHOST() {
        return WA_HOST;
    }

    public static String getWaReceiverAction() {
        return WA_RECEIVER_ACTION;
    }

    /**
     * The extras key of the AuthResultContent in a result broadcast.
     */
    public static String getKeyResult() {
        return KEY_RESULT;
    }

    /**
     * Matches both result channels: the ID chain's action and the NIA chain's.
     */
    public static IntentFilter getWaIntentFilter() {
        IntentFilter filter = new IntentFilter(WA_RECEIVER_ACTION);
        filter.addAction(NIA_RECEIVER_ACTION);
        return filter;
    }

    public static String getWaSdkVersion() {
        return WA_SDK_VERSION;
    }
}

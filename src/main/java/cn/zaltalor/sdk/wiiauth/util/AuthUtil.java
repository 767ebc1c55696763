/*
 * Shared helpers of the authentication flow. Results go out as a local broadcast: each public send
 * method funnels into sendResult, which logs the result, wraps token, code and message in an
 * AuthResultContent and sends it on either the normal receiver action or the NIA one.
 * isSpecialMode dereferences the request, so it needs the non-null request that isRequestValid
 * accepts. The remaining methods gather package, signature, device and location data or drive
 * views.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.entities.AuthResultContent;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.IDAuthDataBean;

import com.google.gson.Gson;

/**
 * 认证流程的公共方法：结果广播、请求解析与校验、设备与应用信息。
 */
public class AuthUtil {

    public static void sendAuthResult(String certToken, int retCode) {
        sendAuthResultWithMessage(certToken, retCode, null);
    }

    public static void sendAuthResultWithMessage(String certToken, int retCode, String message) {
        sendResult(WaUtils.getWaReceiverAction(), certToken, retCode, message);
    }

    public static void sendNiaAuthResult(String certToken, int retCode) {
        sendNiaAuthResultWithMessage(certToken, retCode, null);
    }

    public static void sendNiaAuthResultWithMessage(String certToken, int retCode, String message) {
        sendResult(WaUtils.NIA_RECEIVER_ACTION, certToken, retCode, message);
    }

    private static void sendResult(String action, String certToken, int retCode, String message) {
        Logger.logResult(action, retCode, message);
        Intent intent = new Intent(action);
        intent.putExtra(WaUtils.getKeyResult(), new AuthResultContent(certToken, retCode, message));
        // A LocalBroadcastManager delivers only to receivers registered with it in this process.
        WiiAuth.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * The request launchAuth put in the extras, or null.
     */
    public static AuthRequestContent getAuthRequest(Bundle extras) {
        if (extras == null) {
            return null;
        }
        // Without the SDK's class loader, the bundle could not rebuild the AuthRequestContent
        // parcelable when it is unparcelled.
        extras.setClassLoader(AuthRequestContent.class.getClassLoader());
        return extras.getParcelable(WaUtils.KEY_REQUEST);
    }

    /**
     * A request needs the cert token and its signature; the mode is checked when routing.
     */
    public static boolean isRequestValid(AuthRequestContent request) {
        return request != null
                && !TextUtils.isEmpty(request.getCertToken())
                && !TextUtils.isEmpty(request.getCertTokenSignature());
    }

    /**
     * NIA modes go through the NIA chain; all others through the ID chain.
     */
    public static boolean isSpecialMode(AuthRequestContent request) {
        // The request must be non-null here, since getMode is called on it directly.
        switch (request.getMode()) {
            case 144:
            case 146:
            case 160:
            case 162:
            case 192:
            case 194:
                return true;
            default:
                return false;
        }
    }

    /**
     * The application reply that AuthEntryActivity serialized under "idAuthAppResp".
     */
    public static IDAuthApplResp getIdAuthResp(Bundle extras) {
        // Gson returns null for a null string, so a missing key yields a null reply; extras itself
        // must be non-null.
        return new Gson().fromJson(extras.getString("idAuthAppResp"), IDAuthApplResp.class);
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * MD5 (upper-case hex) of the app's first signing certificate, or "" when there is none.
     */
    @SuppressWarnings("deprecation")
    public static String getAppSignatureMd5(Context context) {
        try {
            // Only the first signature is hashed, so with several signers the result reflects just
            // that one.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return Md5Utils.md5(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String removeSpaces(String text) {
        // Only the plain space character is removed, and tabs and other whitespace stay: "12 34 5"
        // gives "12345", while null passes through.
        return text == null ? null : text.replace(" ", "");
    }

    /**
     * Collection info of the current capture: the location the host last set.
     */
    public static IDAuthDataBean.CollectionInfo buildCollectionInfo() {
        IDAuthDataBean.CollectionInfo collectionInfo = new IDAuthDataBean.CollectionInfo();
        // The location is read at call time, so a later location change does not reach an info
        // that is already built.
        collectionInfo.setLocation(WiiAuth.getLatestLocation());
        return collectionInfo;
    }

    /**
     * 测量视图在不受限时的宽高（用于尚未显示的视图）。
     */
    public static Size measureView(View view) {
        // A size of 0 with UNSPECIFIED places no limit, so the result is the size the view wants
        // for its content.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * 在视图中心模拟一次点按（按下、抬起）。
     */
    public static void simulateClick(View view) {
        long downTime = SystemClock.uptimeMillis();
        // Coordinates are local to the view; before layout both sides are 0, so the touch lands at
        // (0, 0).
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        // Both events share the down time and the up is stamped 50 ms later, though both are
        // dispatched at once.
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Recycling returns the events to the pool after dispatch has returned, so they must not
        // be used afterwards.
        down.recycle();
        up.recycle();
    }
}

/*
 * Shows a fixed timeout message in the SDK's MessageDialog over the given activity. What follows
 * the confirmation is left entirely to the listener the caller passes in.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.app.Activity;
import android.view.View;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;

public class DialogUtils {

    /**
     * 网络超时提示。不可取消，结果只经确定按钮的 listener 上报。
     */
    public static void showTimeoutDialog(Activity activity, View.OnClickListener listener) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(activity.getString(R.string.wa_network_timeout));
        dialog.setConfirmListener(listener);
        dialog.setCancelable(false);
        dialog.show();
    }
}

package cn.zaltalor.sdk.wiiauth.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import cn.zaltalor.sdk.wiiauth.R;

/**
 * The SDK's loading dialog: a spinner and a message (R.id.tv_msg). The content is set when the
 * dialog is made, so the message can be set before show().
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog_AppCompat_Loading);
        setContentView(R.layout.wa_dialog_loading);
        setCancelable(false);
    }
}

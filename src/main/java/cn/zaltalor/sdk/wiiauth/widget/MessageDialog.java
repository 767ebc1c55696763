/*
 * Untitled dialog built from the wa_dialog_message layout. setMessage writes into its text view,
 * and the confirm handler dismisses the dialog before it calls the listener, so the listener sees
 * the dialog already closed. The listener is read on each click, so it may be set or replaced
 * after construction, and with none set the button only closes the dialog.
 */
package cn.zaltalor.sdk.wiiauth.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.zaltalor.sdk.wiiauth.R;

/**
 * 提示对话框：一段文字和一个确定按钮。确定先关闭对话框，再通知监听器。
 */
public class MessageDialog extends Dialog {

    private final TextView messageView;
    private View.OnClickListener confirmListener;

    public MessageDialog(Context context) {
        super(context);
        // The framework requires window features to be requested before any content is set, so
        // this call must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wa_dialog_message);
        messageView = findViewById(R.id.tv_message);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A null listener is allowed: the dialog still closes.
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }
}

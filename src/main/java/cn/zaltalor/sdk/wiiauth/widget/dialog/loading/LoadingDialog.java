/*
 * Builder front for loading dialogs. with keeps a context, setMessage keeps optional text, and
 * show asks DialogHelper's factory for a dialog, wrapping the context in the factory's theme when
 * it names one. The shown dialog is kept in a static field shared by every instance, so show first
 * closes the previous one and the static dismiss can close it from anywhere.
 */
package cn.zaltalor.sdk.wiiauth.widget.dialog.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import cn.zaltalor.sdk.wiiauth.widget.dialog.DialogFactory;
import cn.zaltalor.sdk.wiiauth.widget.dialog.DialogHelper;

/**
 * 加载框：LoadingDialog.with(activity).setMessage(...).show()，LoadingDialog.dismiss() 关闭。
 * Dialogs are made by DialogHelper's factory; one is shown at a time.
 */
public class LoadingDialog {
    /**
     * Shared by all instances; null when no dialog is recorded.
     */
    private static Dialog showing;

    private final Context context;
    private CharSequence message;

    private LoadingDialog(Context context) {
        this.context = context;
    }

    public static LoadingDialog with(Context context) {
        return new LoadingDialog(context);
    }

    public LoadingDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    /**
     * Closes the dialog shown before, if any, and shows a new one with the message.
     */
    @SuppressWarnings("unchecked")
    public void show() {
        // Closes the previous dialog first; otherwise it would stay on screen with no reference
        // left to close it.
        dismiss();
        DialogFactory factory = DialogHelper.getDialogFactory();
        // A theme id of 0 means no theme, so the caller's context is used unchanged.
        Context themed = factory.getThemeResId() != 0 ? new ContextThemeWrapper(context, factory.getThemeResId()) : context;
        Dialog dialog = factory.createDialog(themed);
        // With no message set, the factory's default content is left as it is.
        if (message != null) {
            factory.setMessage(dialog, message);
        }
        dialog.show();
        showing = dialog;
    }

    public static void dismiss() {
        if (showing != null) {
            // A dialog already closed elsewhere is not dismissed again, but the reference is still
            // cleared, so a second call does nothing.
            if (showing.isShowing()) {
                showing.dismiss();
            }
            showing = null;
        }
    }
}

/*
 * Builds non-cancelable ProgressDialog loading indicators that start with a default loading text,
 * and implements the raw factory interface so callers can use them as plain Dialogs.
 */
package cn.zaltalor.sdk.wiiauth.widget.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import cn.zaltalor.sdk.wiiauth.R;

public class ProgressDialogFactory implements DialogFactory {

    @Override
    public Dialog createDialog(Context context) {
        return createProgressDialog(context);
    }

    @Override
    public void setMessage(Dialog dialog, CharSequence message) {
        // The cast throws ClassCastException for any dialog not created as a ProgressDialog.
        setProgressMessage((ProgressDialog) dialog, message);
    }

    public ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog;
        // On API 21 and above the loading style is passed to the constructor; older releases use
        // the plain constructor and then call setProgressStyle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(context, R.style.Dialog_AppCompat_Loading);
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(androidx.appcompat.R.style.Widget_AppCompat_ProgressBar);
        }
        progressDialog.setMessage(context.getText(R.string.wa_loading_default));
        // With cancelable false, the back key cannot dismiss the dialog, so the caller must
        // dismiss it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public void setProgressMessage(ProgressDialog dialog, CharSequence message) {
        dialog.setMessage(message);
    }

    @Override
    public int getThemeResId() {
        // Returns 0 rather than a style resource id.
        return 0;
    }
}

/*
 * Contract for building a dialog of type D, setting its message and supplying a theme resource id.
 */
package cn.zaltalor.sdk.wiiauth.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.StyleRes;

public interface DialogFactory<D extends Dialog> {
    D createDialog(Context context);
    void setMessage(D dialog, CharSequence message);
    @StyleRes
    int getThemeResId();
}

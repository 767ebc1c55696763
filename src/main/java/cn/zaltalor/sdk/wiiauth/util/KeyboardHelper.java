/*
 * Acts on the one EditText given at construction: the keyboard is hidden through its window token,
 * and masking is restored through its transformation method.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 输入框的软键盘与密文显示。
 */
public class KeyboardHelper {

    private final EditText editText;

    public KeyboardHelper(EditText editText) {
        this.editText = editText;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped when the system service is unavailable.
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * 恢复为密文显示。
     */
    public void resetPasswordIcon() {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Changing the transformation re-sets the shown text, so the cursor is put back after the
        // last character.
        editText.setSelection(editText.length());
    }
}

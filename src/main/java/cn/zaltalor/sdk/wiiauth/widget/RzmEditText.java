/*
 * Edit text with a fixed eight-character limit on cursor display; refreshState reads the current
 * length and updates both the cursor and the caret.
 */
package cn.zaltalor.sdk.wiiauth.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 认证码输入框（8位）。
 */
public class RzmEditText extends AppCompatEditText {

    private static final int CODE_LENGTH = 8;

    public RzmEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 按当前内容刷新状态：输满8位后隐藏光标，未满时显示光标；光标始终停在末尾。
     */
    public void refreshState() {
        // Shown below 8 characters and hidden at 8 or more, e.g. 7 keeps the cursor and 8 hides
        // it.
        setCursorVisible(length() < CODE_LENGTH);
        // Putting the selection at length() keeps the caret after the last character, so typing
        // always appends.
        setSelection(length());
    }
}

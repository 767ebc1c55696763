/*
 * Horizontal row of equally wide step labels. setStepTitles discards any existing children and
 * builds one centred TextView per title, and setStepStates then styles those children by position.
 * Titles must therefore be set first: with no children, the bounds check in setStepStates makes it
 * do nothing.
 */
package cn.zaltalor.sdk.wiiauth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import cn.zaltalor.sdk.wiiauth.R;

/**
 * 步骤导航栏：每个步骤一个标题，状态 10 表示当前步骤，其余状态按非当前显示。
 */
public class TitleBar extends LinearLayout {

    private static final int STATE_CURRENT = 10;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStepTitles(@StringRes int... titles) {
        removeAllViews();
        for (int title : titles) {
            TextView step = new TextView(getContext());
            step.setText(title);
            step.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the bar's width evenly among all the steps.
            addView(step, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * 按顺序设置各步骤的状态，多出的状态忽略。
     */
    public void setStepStates(int... states) {
        // Bounded by both counts: missing states leave the later steps as they were, and extra
        // states are skipped.
        for (int i = 0; i < states.length && i < getChildCount(); i++) {
            // The cast holds only while every child was added by setStepTitles.
            TextView step = (TextView) getChildAt(i);
            // Only exactly 10 counts as current; any other value, e.g. 0 or 11, gets the hint
            // colour and is unselected.
            boolean current = states[i] == STATE_CURRENT;
            step.setSelected(current);
            step.setTextColor(ContextCompat.getColor(getContext(),
                    current ? R.color.wa_text_default : R.color.wa_text_hint));
        }
    }
}

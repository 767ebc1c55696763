/*
 * Page shown after a failed liveness check: after its layout is inflated, it picks a default hint
 * by the configured live type and exposes the retry button and the hint text to the caller.
 */
package cn.zaltalor.sdk.wiiauth.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.base.BasePage;
import cn.zaltalor.sdk.wiiauth.consts.LiveConst;

public class LvdtFailPage extends BasePage {

    private TextView hintView;
    private Button detectAgainButton;

    public LvdtFailPage(Context context) {
        super(context);
    }

    public LvdtFailPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LvdtFailPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getInflateView() {
        return R.layout.wa_page_lvdt_fail;
    }

    @Override
    public void initView() {
        super.initView();
        detectAgainButton = findViewById(R.id.btn_detect_again);
        hintView = findViewById(R.id.tv_hint);
        // Live types other than these two set no text here, so the hint keeps whatever the layout
        // defines.
        switch (WiiAuthConfig.getLiveType()) {
            case LiveConst.CLOUD_WALK_TYPE:
                hintView.setText(R.string.wa_lvdt_fail_reason_by_cloud_walk);
                break;
            case LiveConst.SENSE_TIME_TYPE:
                hintView.setText(R.string.wa_lvdt_fail_reason);
                break;
            default:
                break;
        }
    }

    /**
     * Works only after initView has assigned the button; before that the field is null.
     */
    public void setBtnListener(View.OnClickListener listener) {
        detectAgainButton.setOnClickListener(listener);
    }

    /**
     * Replaces the per-type default hint chosen in initView.
     */
    public void setFailTips(String tips) {
        hintView.setText(tips);
    }


}

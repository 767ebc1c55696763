/*
 * Page for reading an ID card over BLE; it inflates its layout and hands the read button's click
 * handling to the caller.
 */
package cn.zaltalor.sdk.wiiauth.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.base.BasePage;

public class ReadIdCardBlePage extends BasePage {

    private Button readButton;

    public ReadIdCardBlePage(Context context) {
        super(context);
    }

    public ReadIdCardBlePage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadIdCardBlePage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getInflateView() {
        return R.layout.wa_page_read_idcard_ble;
    }

    @Override
    public void initView() {
        super.initView();
        readButton = findViewById(R.id.btn_read_idcard);
    }

    /**
     * Must follow initView, which assigns readButton; earlier calls hit a null field.
     */
    public void setBtnListener(View.OnClickListener listener) {
        readButton.setOnClickListener(listener);
    }
}

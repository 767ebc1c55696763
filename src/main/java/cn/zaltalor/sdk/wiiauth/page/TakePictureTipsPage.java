/*
 * Page with tips shown before taking a picture; its button forwards clicks to a listener supplied
 * by the caller.
 */
package cn.zaltalor.sdk.wiiauth.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.base.BasePage;

public class TakePictureTipsPage extends BasePage {

    private Button takeButton;
    /**
     * Read at click time, so the listener can be set before or after initView and can be replaced
     * or cleared to null later.
     */
    private View.OnClickListener clickListener;


    public TakePictureTipsPage(Context context) {
        super(context);
    }

    public TakePictureTipsPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TakePictureTipsPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getInflateView() {
        return R.layout.wa_page_take_picture_tips;
    }

    @Override
    public void initView() {
        super.initView();
        takeButton = findViewById(R.id.btn_take_picture);
        // The button always gets this wrapper, and a click with no listener set does nothing.
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
    }

    public void setBtnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

}

/*
 * Base for the pages shown by BasePageActivity. Every constructor funnels into the three-argument
 * one, which inflates getInflateView's layout into this FrameLayout and then calls initView to
 * bind controls.
 */
package cn.zaltalor.sdk.wiiauth.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

/**
 * 页面基类：构造时加载 getInflateView() 的布局，随后调用 initView() 绑定控件。
 * initView runs inside the constructor, before the subclass's own field initializers.
 */
public abstract class BasePage extends FrameLayout {

    public BasePage(Context context) {
        this(context, null);
    }

    public BasePage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getInflateView is also called during FrameLayout construction, while subclass fields
        // still hold default values, so it must not depend on them.
        View.inflate(context, getInflateView(), this);
        initView();
    }

    @LayoutRes
    public abstract int getInflateView();

    public void initView() {
    }
}

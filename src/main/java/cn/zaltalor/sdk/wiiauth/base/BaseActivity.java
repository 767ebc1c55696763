/*
 * Base for the authentication activities. onCreate sets getLayoutId's layout, passes the intent's
 * extras to initData, then calls initViews, so views exist during initViews but initData must not
 * look them up. showLoading and hideLoading wrap LoadingDialog.
 */
package cn.zaltalor.sdk.wiiauth.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.zaltalor.sdk.wiiauth.widget.dialog.loading.LoadingDialog;

/**
 * 认证页面的基类：设置布局，把 intent 的参数交给 initData，再初始化视图。
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * 认证失败时上报的返回码与信息
     */
    protected int errorCode;
    protected String authFailMessage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // getExtras returns null when the intent carries no extras, so initData overrides must
        // accept null.
        initData(getIntent().getExtras());
        initViews();
    }

    protected abstract int getLayoutId();

    protected void initData(Bundle extras) {
    }

    public void initViews() {
    }

    protected void showLoading(String message) {
        LoadingDialog.with(this).setMessage(message).show();
    }

    protected void hideLoading() {
        LoadingDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // LoadingDialog is asked to dismiss each time the activity is destroyed.
        hideLoading();
        super.onDestroy();
    }
}

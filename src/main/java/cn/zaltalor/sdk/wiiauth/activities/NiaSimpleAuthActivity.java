/*
 * Sends an ID auth request without a portrait as soon as the activity receives its data, then
 * shows a success or fail seal and reports the outcome. initData parses the application response
 * from the "niaAuthAppResp" extra and fires submitNiaAuth right away. The callback fills the
 * outcome fields and writes into views looked up in initViews. It then either finishes immediately
 * in lite mode or slides the result content into view. The confirm button, the timeout dialog and
 * the lite-mode path report 10000, 10004, or the server's code and message in that order of
 * priority, while the exit dialog reports 10000 or 10005.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.base.BaseActivity;
import cn.zaltalor.sdk.wiiauth.net.AuthRequests;
import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthDataResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.NiaIdAuthDataBean;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.DialogUtils;
import cn.zaltalor.sdk.wiiauth.util.Logger;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;

import com.google.gson.Gson;

import okhttp3.Call;

public class NiaSimpleAuthActivity extends BaseActivity {



    /**
     * Source of the cert token and signature placed in the auth request.
     */
    private NiaAuthApplResp authApplResp;
    private boolean authSucceeded = false;
    private boolean networkError = false;
    private View.OnClickListener confirmListener;
    private View.OnClickListener exitListener;
    private String certToken = "";

    TextView titleText;
    TextView resultText;
    RelativeLayout navBackLayout;
    RelativeLayout contentLayout;
    ImageView resultImage;
    Button confirmButton;
    /**
     * Resolved once in initViews and applied to the result text only on a non-zero retCode.
     */
    private int textColor;

    @Override
    protected int getLayoutId() {
        return R.layout.wa_activity_nia_simple_auth;
    }

    @Override
    protected void initData(Bundle extras) {

        String resp = extras.getString("niaAuthAppResp");
        authApplResp = new Gson().fromJson(resp, NiaAuthApplResp.class);
        certToken = authApplResp.getAuthorizInfo().getCertToken();
        // The request starts here, and its callback writes into the views that initViews looks up,
        // so those lookups must be done by the time a reply arrives.
        submitNiaAuth(authApplResp);

    }


    @Override
    public void initViews() {
        super.initViews();

        // These ids must exist in the layout returned by getLayoutId.
        confirmButton = findViewById(R.id.btn);
        titleText = findViewById(R.id.tx_first);
        resultText = findViewById(R.id.tv_first);
        navBackLayout = findViewById(R.id.navbar_back);
        contentLayout = findViewById(R.id.rl_content);
        resultImage = findViewById(R.id.img_result);

        textColor = ContextCompat.getColor(this, R.color.wa_text_default);


        confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Priority order: success first, then network failure, then the server's retCode
                // and message saved in the auth callback.
                if (authSucceeded) {
                    AuthUtil.sendNiaAuthResult(certToken, 10000);
                } else if (networkError) {
                    AuthUtil.sendNiaAuthResult(certToken, 10004);
                } else {
                    AuthUtil.sendNiaAuthResultWithMessage(certToken, errorCode, authFailMessage);
                }
                finish();
            }
        };
        exitListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exiting reports 10000 if auth already succeeded, and 10005 otherwise.
                if (authSucceeded) {
                    AuthUtil.sendNiaAuthResult(certToken, 10000);
                } else {
                    AuthUtil.sendNiaAuthResult(certToken, 10005);
                }

                finish();

            }
        };


        setBackClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showExitDialog();
            }
        });


        // The same confirmListener is also handed to the timeout dialog in onFailure.
        confirmButton.setOnClickListener(confirmListener);


    }


    public void setBackClickListener(View.OnClickListener listener) {
        // A null listener hides the back area rather than leaving a button that does nothing; the
        // null is still set, so any earlier listener is cleared.
        if (listener == null) navBackLayout.setVisibility(View.GONE);
        navBackLayout.setOnClickListener(listener);
    }


    private void submitNiaAuth(NiaAuthApplResp authApplResp) {
        NiaIdAuthDataBean requestBean = new NiaIdAuthDataBean();
        // authDataEntity is attached with no fields set, so unlike the capture flow, no portrait
        // is sent.
        NiaIdAuthDataBean.AuthDataEntity authDataEntity = new NiaIdAuthDataBean.AuthDataEntity();
        AuthorizInfoBean authorizInfoBean = new AuthorizInfoBean();
        authorizInfoBean.setCertToken(authApplResp.getAuthorizInfo().getCertToken());
        authorizInfoBean.setCertTokenSignature(authApplResp.getAuthorizInfo().getCertTokenSignature());
        requestBean.setClientType("sdk");
        requestBean.setApiVersion("3.2.0");
        requestBean.setAuthorizInfo(authorizInfoBean);
        requestBean.setAuthData(authDataEntity);

        showLoading(getString(R.string.wa_loading_default));
        AuthRequests.requestNiaIdAuthData(NiaSimpleAuthActivity.this, requestBean, new ApiCallback<NiaAuthDataResp>() {

            @Override
            public void onSuccess(NiaAuthDataResp niaAuthDataResp, String response, int retCode) {
                Logger.logMessage(response);
                hideLoading();
                errorCode = retCode;
                authFailMessage = niaAuthDataResp.getRetMessage();

                // A non-zero retCode always shows the fail seal. For retCode 0, success also needs
                // the first character of resStr to be '0'.
                if (retCode != 0) {
                    resultText.setText("失败");
                    resultText.setTextColor(textColor);
                    resultImage.setImageResource(R.drawable.img_seal_fail);
                } else {
                    // authSucceeded and the seal both follow the first character of resStr:
                    // "0..." is success, and anything else is fail.
                    authSucceeded = niaAuthDataResp.getResStr().charAt(0) == '0';
                    resultText.setText(niaAuthDataResp.getResStr().charAt(0) == '0' ? "成功" : "失败");
                    resultImage.setImageResource(niaAuthDataResp.getResStr().charAt(0) == '0' ? R.drawable.img_seal_success : R.drawable.img_seal_fail);
                }

                // The content is made visible before any animation; in lite mode the activity
                // finishes straight after.
                contentLayout.setVisibility(View.VISIBLE);

                if (WiiAuthConfig.isLiteMode()) {
                    finishWithResult();
                } else {
                    animateContentIn(0);
                }


            }

            @Override
            public void onFailure(Call call, Exception e) {
                hideLoading();
                networkError = true;
                // Lite mode skips the dialog and reports 10004 directly, because networkError was
                // just set.
                if (WiiAuthConfig.isLiteMode()) {
                    finishWithResult();
                } else {
                    DialogUtils.showTimeoutDialog(NiaSimpleAuthActivity.this, confirmListener);
                }
            }
        });
    }


    /**
     * Reports with the same priority as confirmListener; used when lite mode skips the result
     * screen.
     */
    private void finishWithResult() {
        if (authSucceeded) {
            AuthUtil.sendNiaAuthResult(certToken, 10000);
        } else if (networkError) {
            AuthUtil.sendNiaAuthResult(certToken, 10004);
        } else {
            AuthUtil.sendNiaAuthResultWithMessage(certToken, errorCode, authFailMessage);
        }
        finish();
    }


    private void animateContentIn(int delay) {

        // The measured height is the slide distance: a 300 px layout starts at translationY -300
        // and moves to 0 over 400 ms, dropping in from above its resting place.
        float contentH = AuthUtil.measureView(contentLayout).getHeight();

        ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", -contentH, 0);
        animator.setDuration(400);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // The only caller passes 0, so the slide starts at once.
        animator.setStartDelay(delay);
        animator.start();
    }


    /**
     * Confirm runs exitListener; canceling or touching outside only closes the dialog and keeps
     * the activity open.
     */
    private void showExitDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.wa_exit_auth_flow));
        dialog.setConfirmListener(exitListener);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


}

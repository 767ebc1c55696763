/*
 * Runs one authentication flow. initData takes the IDAuthApplResp from the extras. initListeners
 * starts liveness detection once permissions are granted, and the result comes back through
 * onActivityResult. When liveness passes, the face image goes either to the backend liveness check
 * followed by identity verification, or straight to identity verification, depending on
 * WiiAuthConfig's live type. The outcome is kept in two flags plus the inherited errorCode and
 * authFailMessage. The result page, lite mode, the timeout dialog and the exit dialog all report
 * it through AuthUtil before finishing.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.base.BasePage;
import cn.zaltalor.sdk.wiiauth.base.BasePageActivity;
import cn.zaltalor.sdk.wiiauth.consts.LiveConst;
import cn.zaltalor.sdk.wiiauth.net.AuthRequests;
import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthDataResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.LivenessResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.IDAuthDataBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.LivenessBean;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.page.AuthResultPage;
import cn.zaltalor.sdk.wiiauth.page.LvdtFailPage;
import cn.zaltalor.sdk.wiiauth.page.LvdtSuccPage;
import cn.zaltalor.sdk.wiiauth.senseid.FaceImageHolder;
import cn.zaltalor.sdk.wiiauth.util.DialogUtils;
import cn.zaltalor.sdk.wiiauth.util.Logger;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;

import okhttp3.Call;

/**
 * 认证页面。先进行活体检测，再进行身份信息核验（Auth66认证）。
 */
public class Auth66Activity extends BasePageActivity {
    /**
     * Set to true only when the identity request returns retCode 0. Once true, every exit path
     * reports 10000.
     */
    private boolean idAuthPassed = false;
    /**
     * Set to true only when the identity request fails at the network level, which leads to result
     * code 10004.
     */
    private boolean idAuthFailed = false;
    private IDAuthApplResp idAuthResp;
    /**
     * Empty until initData copies it from the application response. It is the token sent with
     * every result broadcast.
     */
    private String certToken = "";
    /**
     * Shared by the result page and the timeout dialog, so both report the same code.
     */
    private View.OnClickListener resultClickListener;
    private View.OnClickListener exitClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData(Bundle extras) {
        // startIdAuth later reads the identity data, token and signature from this same response.
        idAuthResp = AuthUtil.getIdAuthResp(extras);
        certToken = idAuthResp.getAuthorizInfo().getCertToken();
    }

    @Override
    public void initViews() {
        super.initViews();
        // 导航栏设置
        titleBar.setStepTitles(R.string.wa_label_capture_portrait, R.string.wa_label_auth_result);
        // The two values swap to (11, 10) once the result page is shown, as set in onPageShown.
        titleBar.setStepStates(10, 11);

        resultClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (idAuthPassed) {
                    AuthUtil.sendAuthResult(certToken, 10000);
                } else if (idAuthFailed) {
                    AuthUtil.sendAuthResult(certToken, 10004);
                } else {
                    // When neither flag is set, the server's retCode and message saved by the
                    // identity callback are passed on.
                    AuthUtil.sendAuthResultWithMessage(certToken, errorCode, authFailMessage);
                }
                finish();
            }
        };

        exitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (idAuthPassed) {
                    AuthUtil.sendAuthResult(certToken, 10000);
                } else {
                    // Leaving after a success still reports 10000. Any other exit reports 10005.
                    AuthUtil.sendAuthResult(certToken, 10005);
                }
                finish();
            }
        };

        // The title-bar back button and the system back key both open the same confirmation
        // dialog.
        setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Detection starts only when both camera and storage permissions are granted. Otherwise
        // the fail page is shown, and its retry button checks only the camera permission.
        if (checkPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startLiveness();
        } else {
            onLivenessFailed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 60 is handled here. Results with any other code are ignored.
        if (requestCode == 60) {
            handleLvdtResult(resultCode);
        }
    }

    private void handleLvdtResult(int code) {
        Logger.log("code:" + code);
        if (code == Activity.RESULT_OK) {
            // 活体检测成功
            byte[] faceImage = FaceImageHolder.getFaceImage();
            if (faceImage != null) {
                // Only the avatar is passed on this path, so bestImage is null.
                onLivenessPassed(faceImage, null);
                return;
            }
            onLivenessFailed();
        } else {
            // 活体检测失败
            onMessage(getString(R.string.wa_lvdt_fail_reason) + "(" + code + ")");
        }
    }

    @Override
    public void onLivenessFailed() {
        super.onLivenessFailed();
        LvdtFailPage page = new LvdtFailPage(this);
        page.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions(Manifest.permission.CAMERA)) {
                    startLiveness();
                }
            }
        });
        showPage(page);

    }


    @Override
    public void onMessage(String msg) {
        // Runs the base failure handling and then shows a fail page with the given text instead of
        // the default tips.
        super.onLivenessFailed();
        LvdtFailPage page = new LvdtFailPage(this);
        page.setFailTips(msg);
        page.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions(Manifest.permission.CAMERA)) {
                    startLiveness();
                }
            }
        });
        showPage(page);
    }

    @Override
    public void onLivenessPassed(final byte[] avatar, byte[] bestImage) {
        // The success page shows the avatar while the backend requests run.
        LvdtSuccPage page = new LvdtSuccPage(this);
        page.setAvatar(avatar);
        showPage(page);

        if (LiveConst.CLOUD_WALK_TYPE.equals(WiiAuthConfig.getLiveType())) {
            startLivenessCheck(avatar, bestImage, certToken);
        } else {
            startIdAuth(idAuthResp, avatar);
        }
    }


    private void startLivenessCheck(final byte[] avatar, byte[] bestImage, String certToken) {
        LivenessBean livenessBean = new LivenessBean();
        LivenessBean.AuthDataBean authDataBean = new LivenessBean.AuthDataBean();
        // The backend liveness check sends bestImage as the portrait, while identity verification
        // sends the avatar.
        authDataBean.setPortrait(Base64.encodeToString(bestImage, Base64.NO_WRAP));

        LivenessBean.AuthorizInfoBean authorizInfoBean = new LivenessBean.AuthorizInfoBean();
        authorizInfoBean.setCertToken(certToken);
        livenessBean.setAuthData(authDataBean);
        livenessBean.setAuthorizInfo(authorizInfoBean);
        showLoading(getString(R.string.wa_loading_live));
        AuthRequests.requestLiveness(this, livenessBean, new ApiCallback<LivenessResp>() {
            @Override
            public void onSuccess(LivenessResp result, String response, int retCode) {
                Logger.log(response);
                // On retCode 0 the loading dialog is left up, because startIdAuth shows its own
                // next. It is hidden only on the failure branch.
                if (retCode == 0) {
                    startIdAuth(idAuthResp, avatar);
                } else {
                    hideLoading();
                    onMessage(getString(R.string.wa_lvdt_fail_reason_by_cloud_walk_backend));
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                hideLoading();
                // On a network failure the user sees the fail page with a retry button.
                onMessage("网络异常，请检查您的网络状态");
                e.printStackTrace();
            }
        });
    }

    private void startIdAuth(IDAuthApplResp resp, final byte[] pic) {
        IDAuthDataBean idAuthDataBean = new IDAuthDataBean();
        IDAuthDataBean.AuthDataBean authDataBean = new IDAuthDataBean.AuthDataBean();
        IdInfoBean idInfoBean = new IdInfoBean();
        AuthorizInfoBean authorizInfoBean = new AuthorizInfoBean();
        // The name, ID number and validity dates are copied unchanged from the application
        // response.
        idInfoBean.setFullName(resp.getIdInfo().getFullName());
        idInfoBean.setIdNum(resp.getIdInfo().getIdNum());
        idInfoBean.setIdStartDate(resp.getIdInfo().getIdStartDate());
        idInfoBean.setIdEndDate(resp.getIdInfo().getIdEndDate());
        authDataBean.setAuthMode(resp.getAuthData().getMode());
        authDataBean.setIdInfo(idInfoBean);
        authDataBean.setPortrait(Base64.encodeToString(pic, Base64.NO_WRAP));

        authorizInfoBean.setCertToken(resp.getAuthorizInfo().getCertToken());
        authorizInfoBean.setCertTokenSignature(resp.getAuthorizInfo().getCertTokenSignature());
        // The client type and API version are sent as fixed strings with every identity request.
        idAuthDataBean.setClientType("sdk");
        idAuthDataBean.setApiVersion("3.2.0");
        idAuthDataBean.setAuthorizInfo(authorizInfoBean);
        idAuthDataBean.setAuthData(authDataBean);
        showLoading(getString(R.string.wa_loading_default));
        AuthRequests.requestIdAuthData(this, idAuthDataBean, new ApiCallback<IDAuthDataResp>() {
            @Override
            public void onSuccess(IDAuthDataResp result, String response, int retCode) {
                Logger.logMessage(response);
                hideLoading();
                // These are stored before branching so that the result page or lite mode can
                // report the server's code and message.
                errorCode = retCode;
                authFailMessage = result.getRetMessage();
                // 认证失败处理
                if (retCode != 0) {
                    // On failure both flags stay false, so the server's retCode is what gets
                    // reported.
                    showAuthResult(result.getResStr());
                    return;
                }
                //认证成功处理
                idAuthPassed = true;
                showAuthResult(result.getResStr());

            }

            @Override
            public void onFailure(Call call, Exception e) {
                hideLoading();
                // The timeout dialog's button uses resultClickListener, which reports 10004 for
                // this flag and finishes.
                idAuthFailed = true;
                DialogUtils.showTimeoutDialog(Auth66Activity.this, resultClickListener);
            }
        });
    }


    private void showAuthResult(String msg) {
        // Lite mode chooses the code the same way as resultClickListener but finishes at once,
        // with no result page.
        if (WiiAuthConfig.isLiteMode()) {
            if (idAuthPassed) {
                AuthUtil.sendAuthResult(certToken, 10000);
            } else if (idAuthFailed) {
                AuthUtil.sendAuthResult(certToken, 10004);
            } else {
                AuthUtil.sendAuthResultWithMessage(certToken, errorCode, authFailMessage);
            }
            finish();
            return;
        }
        AuthResultPage page = new AuthResultPage(this);
        page.setAuth66Result(msg);
        page.setBtnListener(resultClickListener);
        switchPage(page, true);
    }

    @Override
    public void onPageShown(BasePage page) {
        if (page instanceof LvdtFailPage) {
            // The failure and success pages keep the first step's states. Only the result page
            // swaps them.
            titleBar.setStepStates(10, 11);
        } else if (page instanceof LvdtSuccPage) {
            titleBar.setStepStates(10, 11);
        } else if (page instanceof AuthResultPage) {
            titleBar.setStepStates(11, 10);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.wa_exit_auth_flow));
        dialog.setConfirmListener(exitClickListener);
        // Dismissing the dialog without confirming leaves the flow running.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}

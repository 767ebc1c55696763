/*
 * Runs a liveness capture, then sends the captured portrait for an ID auth check, showing a page
 * for each stage. initData rebuilds the application response from the "niaAuthAppResp" extra and
 * keeps its cert token. initListeners then starts capture, or shows the fail page if camera or
 * storage permission is missing. A passing capture reaches onLivenessPassed, which either calls
 * the liveness endpoint first or goes straight to submitNiaAuth, depending on the configured
 * liveness type. The outcome fields set in the callbacks (authSucceeded, networkError, errorCode,
 * authFailMessage) decide which result code the done, exit and lite-mode paths send before the
 * activity finishes.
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
import cn.zaltalor.sdk.wiiauth.net.bean.resp.LivenessResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthDataResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.LivenessBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.NiaIdAuthDataBean;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.page.AuthResultPage;
import cn.zaltalor.sdk.wiiauth.page.LvdtFailPage;
import cn.zaltalor.sdk.wiiauth.page.LvdtSuccPage;
import cn.zaltalor.sdk.wiiauth.senseid.FaceImageHolder;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.DialogUtils;
import cn.zaltalor.sdk.wiiauth.util.Logger;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;

import com.google.gson.Gson;

import okhttp3.Call;

public class AuthNiaActivity extends BasePageActivity {

    /**
     * Parsed from the launching intent's JSON; it supplies both the cert token and its signature
     * for the auth request.
     */
    private NiaAuthApplResp authApplResp;
    /**
     * Set only when the auth request returns retCode 0, and checked before networkError in every
     * reporting path.
     */
    private boolean authSucceeded = false;
    /**
     * Set when the auth request never gets a reply, so the done path sends 10004 instead of the
     * server's code.
     */
    private boolean networkError = false;
    /**
     * Built in initViews and reused by the result page button and the timeout dialog.
     */
    private View.OnClickListener doneListener;
    private View.OnClickListener exitListener;
    /**
     * Replaced in initData, and every result report is sent against this token.
     */
    private String certToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData(Bundle extras) {
        // The extra must hold JSON matching NiaAuthApplResp with an authorizInfo object, because
        // the next lines read its cert token.
        String resp = extras.getString("niaAuthAppResp");
        authApplResp = new Gson().fromJson(resp, NiaAuthApplResp.class);
        certToken = authApplResp.getAuthorizInfo().getCertToken();
    }

    @Override
    public void initViews() {
        super.initViews();
        // The two steps are portrait capture and auth result; onPageShown swaps the step states as
        // pages change.
        titleBar.setStepTitles(R.string.wa_label_capture_portrait, R.string.wa_label_auth_result);
        titleBar.setStepStates(10, 11);


        doneListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three-way choice: success sends 10000, a network failure sends 10004, and
                // otherwise the server's retCode and message saved in the auth callback are
                // forwarded.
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
                // Exiting after a successful auth still reports 10000, so leaving from the result
                // page is not counted as abandonment; any other state reports 10005.
                if (authSucceeded) {
                    AuthUtil.sendNiaAuthResult(certToken, 10000);
                } else {
                    AuthUtil.sendNiaAuthResult(certToken, 10005);
                }

                finish();

            }
        };


        // The title bar back button and the system back key (onBackPressed) both go through the
        // same confirmation dialog.
        setBackListener(new View.OnClickListener() {
            public void onClick(View view) {
                showExitDialog();
            }
        });
    }


    @Override
    public void initListeners() {
        super.initListeners();
        // Both permissions are needed to start, but the fail page's retry button checks only the
        // camera permission.
        if (!checkPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onLivenessFailed();
        } else {
            startLiveness();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 60: result of the liveness capture
        if (requestCode == 60) {
            handleCaptureResult(resultCode);
        }
    }

    /**
     * Only RESULT_OK with a stored face image counts as a pass. RESULT_OK without an image shows
     * the plain fail page, and any other code shows the fail page with the code appended, e.g.
     * result 0 gives the reason text followed by "(0)".
     */
    private void handleCaptureResult(int code) {
        Logger.log("code:" + code);
        switch (code) {
            case Activity.RESULT_OK:
                // The image comes from FaceImageHolder, not from the result intent, which this
                // method never receives.
                byte[] avatar = FaceImageHolder.getFaceImage();
                if (avatar != null) {
                    // 活体检测成功页面
                    onLivenessPassed(avatar, null);
                } else {
                    // 活体检测失败页面
                    onLivenessFailed();
                }
                break;
            default:
                onMessage(getString(R.string.wa_lvdt_fail_reason) + "(" + code + ")");
                break;
        }
    }

    @Override
    public void onLivenessFailed() {
        super.onLivenessFailed();
        LvdtFailPage livenessFailPage = new LvdtFailPage(this);
        livenessFailPage.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry calls startLiveness only when checkPermissions reports the camera
                // permission as granted.
                if (checkPermissions(Manifest.permission.CAMERA)) {
                    startLiveness();
                }
            }
        });

        showPage(livenessFailPage);
    }

    /**
     * Shows the same fail page as onLivenessFailed, but with custom tip text; it handles capture
     * errors and failed liveness requests.
     */
    @Override
    public void onMessage(String msg) {
        super.onLivenessFailed();
        LvdtFailPage livenessFailPage = new LvdtFailPage(this);

        livenessFailPage.setFailTips(msg);
        livenessFailPage.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermissions(Manifest.permission.CAMERA)) {
                    startLiveness();
                }
            }
        });

        showPage(livenessFailPage);
    }


    @Override
    public void onLivenessPassed(byte[] avatar, byte[] bestImage) {
        // The success page is shown first and stays up while the network requests run behind a
        // loading indicator.
        LvdtSuccPage succPage = new LvdtSuccPage(this);
        succPage.setAvatar(avatar);
        showPage(succPage);

        String livenessType = WiiAuthConfig.getLiveType();
        // With the CLOUD_WALK_TYPE setting, the portrait is first checked by the liveness
        // endpoint, and only a passing check moves on to submitNiaAuth; any other type submits
        // directly.
        if (LiveConst.CLOUD_WALK_TYPE.equals(livenessType)) {
            submitLiveness(avatar, bestImage, certToken);
        } else {
            submitNiaAuth(authApplResp, avatar);
        }

    }

    /**
     * The liveness request carries bestImage as its portrait. avatar is kept for the follow-up ID
     * auth request.
     */
    private void submitLiveness(final byte[] avatar, byte[] bestImage, String certToken) {
        LivenessBean requestBean = new LivenessBean();
        LivenessBean.AuthDataBean authDataBean = new LivenessBean.AuthDataBean();

        authDataBean.setPortrait(Base64.encodeToString(bestImage, Base64.NO_WRAP));
        LivenessBean.AuthorizInfoBean authorizInfoBean = new LivenessBean.AuthorizInfoBean();
        authorizInfoBean.setCertToken(certToken);

        requestBean.setAuthData(authDataBean);
        requestBean.setAuthorizInfo(authorizInfoBean);

        showLoading(getString(R.string.wa_loading_live));
        AuthRequests.requestLiveness(AuthNiaActivity.this, requestBean, new ApiCallback<LivenessResp>() {

            @Override
            public void onSuccess(LivenessResp livenessResp, String response, int errorCode) {
                Logger.log(response);
                // A non-zero errorCode means the backend rejected the liveness check. On the zero
                // path the loading indicator is not hidden, because submitNiaAuth shows its own
                // straight away.
                if (errorCode != 0) {
                    hideLoading();
                    onMessage(getString(R.string.wa_lvdt_fail_reason_by_cloud_walk_backend));
                } else {
                    submitNiaAuth(authApplResp, avatar);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                hideLoading();
                onMessage("网络异常，请检查您的网络状态");
                e.printStackTrace();
            }
        });
    }

    /**
     * The cert token and its signature are both read from the application response passed in, not
     * from the certToken field.
     */
    private void submitNiaAuth(NiaAuthApplResp authApplResp, byte[] avatar) {
        NiaIdAuthDataBean requestBean = new NiaIdAuthDataBean();
        NiaIdAuthDataBean.AuthDataEntity authDataEntity = new NiaIdAuthDataBean.AuthDataEntity();
        AuthorizInfoBean authorizInfoBean = new AuthorizInfoBean();
        // NO_WRAP keeps the Base64 text on one line, with no newline characters inside the JSON
        // value.
        authDataEntity.setPortrait(Base64.encodeToString(avatar, Base64.NO_WRAP));
        authorizInfoBean.setCertToken(authApplResp.getAuthorizInfo().getCertToken());
        authorizInfoBean.setCertTokenSignature(authApplResp.getAuthorizInfo().getCertTokenSignature());
        requestBean.setClientType("sdk");
        requestBean.setApiVersion("3.2.0");
        requestBean.setAuthorizInfo(authorizInfoBean);
        requestBean.setAuthData(authDataEntity);

        showLoading(getString(R.string.wa_loading_default));
        AuthRequests.requestNiaIdAuthData(AuthNiaActivity.this, requestBean, new ApiCallback<NiaAuthDataResp>() {

            @Override
            public void onSuccess(NiaAuthDataResp niaAuthDataResp, String response, int retCode) {
                Logger.logMessage(response);
                hideLoading();
                // errorCode and authFailMessage are stored for every reply, including successful
                // ones, so the done and lite-mode paths can forward them.
                errorCode = retCode;
                authFailMessage = niaAuthDataResp.getRetMessage();
                // Both branches show the same result string; the only difference is that retCode 0
                // sets authSucceeded first.
                if (retCode != 0) {
                    showAuthResult(niaAuthDataResp.getResStr());
                } else {
                    authSucceeded = true;
                    showAuthResult(niaAuthDataResp.getResStr());
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                hideLoading();
                networkError = true;
                // With networkError now true, the timeout dialog's doneListener sends 10004 and
                // finishes.
                DialogUtils.showTimeoutDialog(AuthNiaActivity.this, doneListener);
            }
        });
    }

    private void showAuthResult(String result) {
        // In lite mode no result page appears: the outcome is reported with the same three-way
        // choice as doneListener, and the activity finishes at once.
        if (WiiAuthConfig.isLiteMode()) {
            if (authSucceeded) {
                AuthUtil.sendNiaAuthResult(certToken, 10000);
            } else if (networkError) {
                AuthUtil.sendNiaAuthResult(certToken, 10004);
            } else {
                AuthUtil.sendNiaAuthResultWithMessage(certToken, errorCode, authFailMessage);
            }
            finish();
        } else {
            AuthResultPage authResultPage = new AuthResultPage(this);
            authResultPage.setAuth66Result(result);
            authResultPage.setBtnListener(doneListener);
            // In full mode, the result page's button reports through doneListener.
            switchPage(authResultPage, true);
        }
    }


    @Override
    public void onPageShown(BasePage page) {

        // Both liveness pages keep the capture step's states; only the result page swaps the two
        // values.
        if (page instanceof LvdtFailPage) {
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

    /**
     * Canceling the dialog or touching outside it only closes the dialog; only confirm runs
     * exitListener, which reports and finishes.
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

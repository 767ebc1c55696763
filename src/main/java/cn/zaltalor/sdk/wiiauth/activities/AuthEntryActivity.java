/*
 * Starts an authentication run: checks a hash of a bundled resource, parses the request from the
 * intent extras, and chooses the NIA or ID flow with AuthUtil.isSpecialMode. Each flow requests an
 * application and then a license. The license string is stored by live type, and the flow routes
 * to a mode-specific activity with the application response serialized by Gson in the intent.
 * Every failure path sends a result code through AuthUtil and finishes. The loading dialog opened
 * before the application request is dismissed on each exit path or before routing. authRequest is
 * set by parseRequest and read by the later callbacks and the route methods.
 */
package cn.zaltalor.sdk.wiiauth.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.consts.LiveConst;
import cn.zaltalor.sdk.wiiauth.consts.TokenHolder;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.net.AuthRequests;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.LicenseResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.Logger;
import cn.zaltalor.sdk.wiiauth.util.Md5Utils;
import cn.zaltalor.sdk.wiiauth.util.SharedPrefs;
import cn.zaltalor.sdk.wiiauth.widget.dialog.loading.LoadingDialog;

import com.google.gson.Gson;

import okhttp3.Call;

public class AuthEntryActivity extends Activity {
    /**
     * Set in parseRequest during onCreate. The license callbacks and route methods dereference it,
     * so they rely on parsing having run first.
     */
    private AuthRequestContent authRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hash check runs before the extras are parsed. A mismatch sends 110 on both the ID
        // and NIA result channels with an empty token and stops.
        boolean signatureValid = isSignatureValid();
        boolean requestValid = false;
        if (signatureValid) {
            //解析认证信息
            Bundle extras = getIntent().getExtras();
            requestValid = parseRequest(extras);
        } else {
            AuthUtil.sendAuthResult("", 110);
            AuthUtil.sendNiaAuthResult("", 110);
            finish();
            return;
        }


        // Only a valid request reaches the network. isSpecialMode selects the NIA flow, and
        // anything else takes the ID flow.
        if (requestValid) {
            //每一次认证之前，都需要去请求license 内容。
            if (AuthUtil.isSpecialMode(authRequest))
                requestNiaAuth(authRequest);
            else
                requestIdAuth(authRequest);
        } else {
            // An invalid request is reported as 10006 on both channels. The token is null when
            // parsing produced no request object.
            AuthUtil.sendAuthResult(authRequest != null ? authRequest.getCertToken() : null, 10006);
            AuthUtil.sendNiaAuthResult(authRequest != null ? authRequest.getCertToken() : null, 10006);
            finish();
        }
    }

    public boolean parseRequest(Bundle extras) {
        authRequest = AuthUtil.getAuthRequest(extras);
        return AuthUtil.isRequestValid(authRequest);
    }

    private boolean isSignatureValid() {
        // Hashes the bundled raw logo and compares it with a fixed uppercase hex string.
        // String.equals is case-sensitive, so the helper's output must match in letter case as
        // well as value.
        String logoSignature = Md5Utils.md5OfRawResource(this, R.raw.wiiauth_logo);
        //最终确定的签名值
        String validSignature = "8272FFDEBD579A73FCE2FE38D33B58B1";
        if (validSignature.equals(logoSignature)) {
            return true;
        }
        return false;
    }


    /**
     * 开始认证
     */
    public void requestIdAuth(AuthRequestContent request) {
        // The dialog stays open through both the application and the license request. The failure
        // branches here dismiss it, or requestIdLicense does.
        LoadingDialog.with(this)
                .setMessage(getString(R.string.wa_loading_init))
                .show();
        AuthRequests.requestIdAuthAppl(AuthEntryActivity.this, request, new ApiCallback<IDAuthApplResp>() {
            @Override
            public void onSuccess(IDAuthApplResp data, String resultMsg, int errorCode) {
                Logger.logResult(resultMsg);

                // A non-zero server code is passed through with the server's message on the ID
                // channel.
                if (errorCode != 0) {
                    LoadingDialog.dismiss();
                    AuthUtil.sendAuthResultWithMessage(request != null ? request.getCertToken() : null, errorCode, data.getRetMessage());
                    AuthEntryActivity.this.finish();
                } else {
                    // Copies the request's token signature into the response so the routed
                    // activity receives it inside the serialized JSON.
                    data.getAuthorizInfo().setCertTokenSignature(request.getCertTokenSignature());
                    requestIdLicense(data);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                LoadingDialog.dismiss();

                // A network failure reports 10004 with the request's token.
                AuthUtil.sendAuthResult(request.getCertToken(), 10004);
                AuthEntryActivity.this.finish();
            }
        });
    }

    /**
     * Mirrors requestIdAuth, but reports on the NIA result channel and continues to
     * requestNiaLicense.
     */
    public void requestNiaAuth(AuthRequestContent request) {
        LoadingDialog.with(this).setMessage(getString(R.string.wa_loading_init)).show();
        AuthRequests.requestNiaAuthAppl(this, request, new ApiCallback<NiaAuthApplResp>() {
            @Override
            public void onSuccess(NiaAuthApplResp data, String resultMsg, int errorCode) {
                Logger.logResult(resultMsg);

                if (errorCode != 0) {
                    LoadingDialog.dismiss();
                    AuthUtil.sendNiaAuthResultWithMessage(request != null ? request.getCertToken() : null, errorCode, data.getRetMessage());
                    AuthEntryActivity.this.finish();
                } else {
                    data.getAuthorizInfo().setCertTokenSignature(request.getCertTokenSignature());
                    requestNiaLicense(data);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                LoadingDialog.dismiss();

                AuthUtil.sendNiaAuthResult(request.getCertToken(), 10004);
                AuthEntryActivity.this.finish();
            }
        });
    }

    //每次认证的时候，都要进行License管理。
    private void requestNiaLicense(NiaAuthApplResp applResp) {
        // When the configured type is SENSE_TIME_TYPE, the license is requested with an empty
        // type. Any other type is sent as is.
        String licenseType = WiiAuthConfig.getLiveType();
        if (TextUtils.equals(LiveConst.SENSE_TIME_TYPE, licenseType)) {
            licenseType = "";
        }
        AuthRequests.requestLicense(AuthEntryActivity.this, licenseType, new ApiCallback<LicenseResp>() {
            @Override
            public void onSuccess(LicenseResp data, String resultMsg, int errorCode) {
                Logger.logResult(resultMsg);

                // Dismissed before branching, so every outcome below, including routing, runs
                // without the dialog.
                LoadingDialog.dismiss();
                if (errorCode != 0) {
                    AuthUtil.sendNiaAuthResult(AuthEntryActivity.this.authRequest.getCertToken(), 10011);
                    AuthEntryActivity.this.finish();
                } else {
                    //如果数据返回为空
                    if (data.getLicense() == null || TextUtils.isEmpty(data.getLicense().getLicenseStr())) {
                        AuthUtil.sendNiaAuthResult(AuthEntryActivity.this.authRequest.getCertToken(), 10011);
                        AuthEntryActivity.this.finish();
                        return;
                    }

                    String liveType = WiiAuthConfig.getLiveType();
                    // Stores the license by live type: CLOUD_WALK_TYPE into TokenHolder,
                    // SENSE_TIME_TYPE into the default SharedPrefs under "LicenseStr". Any other
                    // type reports 10006 with an "unsupported liveness type" message. A null type
                    // throws here, because a String switch dereferences its value.
                    switch (liveType) {
                        case LiveConst.CLOUD_WALK_TYPE:
                            TokenHolder.setToken(data.getLicense().getLicenseStr());
                            break;
                        case LiveConst.SENSE_TIME_TYPE:
                            SharedPrefs.getDefault().setString("LicenseStr", data.getLicense().getLicenseStr());
                            break;
                        default:
                            AuthUtil.sendNiaAuthResultWithMessage(AuthEntryActivity.this.authRequest.getCertToken(), 10006, "不支持的活体检测类型");
                            AuthEntryActivity.this.finish();
                            return;
                    }
                    Logger.log("文件下载成功");
                    // Routing happens only after the license has been stored.
                    routeNiaAuth(applResp);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                LoadingDialog.dismiss();
                AuthUtil.sendNiaAuthResult(AuthEntryActivity.this.authRequest.getCertToken(), 10004);
                AuthEntryActivity.this.finish();
            }
        });
    }

    //每次认证的时候，都要进行License管理。
    private void requestIdLicense(IDAuthApplResp applResp) {
        // Same type mapping as the NIA flow: SENSE_TIME_TYPE is requested with an empty type.
        String liveType = WiiAuthConfig.getLiveType();
        if (TextUtils.equals(LiveConst.SENSE_TIME_TYPE, liveType)) {
            liveType = "";
        }
        AuthRequests.requestLicense(AuthEntryActivity.this, liveType, new ApiCallback<LicenseResp>() {
            @Override
            public void onSuccess(LicenseResp data, String resultMsg, int errorCode) {
                Logger.logResult(resultMsg);

                LoadingDialog.dismiss();
                if (errorCode != 0) {
                    AuthUtil.sendAuthResult(AuthEntryActivity.this.authRequest.getCertToken(), 10011);
                    AuthEntryActivity.this.finish();
                } else {
                    //如果数据返回为空
                    if (data.getLicense() == null || TextUtils.isEmpty(data.getLicense().getLicenseStr())) {
                        AuthUtil.sendAuthResult(AuthEntryActivity.this.authRequest.getCertToken(), 10011);
                        AuthEntryActivity.this.finish();
                        return;
                    }

                    // Same storage rules as the NIA flow, but failures report on the ID channel.
                    switch (WiiAuthConfig.getLiveType()) {
                        case LiveConst.CLOUD_WALK_TYPE:
                            TokenHolder.setToken(data.getLicense().getLicenseStr());
                            break;
                        case LiveConst.SENSE_TIME_TYPE:
                            SharedPrefs.getDefault().setString("LicenseStr", data.getLicense().getLicenseStr());
                            break;
                        default:
                            AuthUtil.sendAuthResultWithMessage(AuthEntryActivity.this.authRequest.getCertToken(), 10006, "不支持的活体检测类型");
                            AuthEntryActivity.this.finish();
                            return;
                    }

                    Logger.log("文件下载成功");
                    // Only reached once the license is stored. An unsupported type has already
                    // returned above.
                    routeIdAuth(applResp);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                LoadingDialog.dismiss();
                AuthUtil.sendAuthResult(AuthEntryActivity.this.authRequest.getCertToken(), 10004);
                AuthEntryActivity.this.finish();
            }
        });
    }

    /**
     * 路由NIA认证
     */
    public void routeNiaAuth(NiaAuthApplResp applResp) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // A server auth mode of 0 is replaced by the request's mode before the switch reads it.
        if (applResp.getAuthData().getAuthMode() == 0)
            applResp.getAuthData().setAuthMode(authRequest.getMode());

        //立马停止加载进度框。
        LoadingDialog.dismiss();
        // Modes 146, 162 and 194 open AuthNiaActivity. Modes 144, 160 and 192 open
        // NiaSimpleAuthActivity. Any other mode reports 4102. Both targets receive the response as
        // JSON under "niaAuthAppResp".
        switch (applResp.getAuthData().getAuthMode()) {
            case 146:
            case 162:
            case 194:
                bundle.putString("niaAuthAppResp", new Gson().toJson(applResp));
                intent.setClass(this, AuthNiaActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            //简单认证
            case 144:
            case 160:
            case 192:
                bundle.putString("niaAuthAppResp", new Gson().toJson(applResp));
                intent.setClass(this, NiaSimpleAuthActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            default:
                AuthUtil.sendNiaAuthResult(applResp.getAuthorizInfo().getCertToken(), 4102);
                finish();
                break;
        }
    }

    /**
     * 路由身份证认证
     */
    public void routeIdAuth(IDAuthApplResp applResp) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // A server mode of 0 falls back to the request's mode. The scene is always taken from the
        // request's operation type, replacing any server value.
        if (applResp.getAuthData().getMode() == 0)
            applResp.getAuthData().setMode(authRequest.getMode());

        applResp.getAuthData().setAuthScene(authRequest.getOperationType());

        if (applResp.getAuthorizInfo() == null)
            applResp.setAuthData(new IDAuthApplResp.AuthDataBean());

        //身份信息缺失的部分用请求中的信息补全
        if (applResp.getIdInfo() == null) {
            IdInfoBean idInfoBean = new IdInfoBean();
            idInfoBean.setFullName(authRequest.getFullName());
            idInfoBean.setIdNum(authRequest.getIdNum());
            idInfoBean.setIdStartDate(authRequest.getIdStartDate());
            idInfoBean.setIdEndDate(authRequest.getIdEndDate());
            applResp.setIdInfo(idInfoBean);
        } else {
            String fullName = applResp.getIdInfo().getFullName();
            String idNum = applResp.getIdInfo().getIdNum();
            String idStartDate = applResp.getIdInfo().getIdStartDate();
            String idEndDate = applResp.getIdInfo().getIdEndDate();
            applResp.getIdInfo().setFullName(TextUtils.isEmpty(fullName) ? authRequest.getFullName() : fullName);
            applResp.getIdInfo().setIdNum(TextUtils.isEmpty(idNum) ? authRequest.getIdNum() : idNum);
            applResp.getIdInfo().setIdStartDate(TextUtils.isEmpty(idStartDate) ? authRequest.getIdStartDate() : idStartDate);
            applResp.getIdInfo().setIdEndDate(TextUtils.isEmpty(idEndDate) ? authRequest.getIdEndDate() : idEndDate);
        }

        //立马停止加载进度框。
        LoadingDialog.dismiss();
        // Mode 18 always opens Auth66Activity. Mode 66 picks the activity by scene, with an empty
        // scene treated like OPERATION_INPUT_LIVENESS; any other scene, like any other mode,
        // reports 4102.
        switch (applResp.getAuthData().getMode()) {
            case 18:
                // The response is serialized after the mode, scene and identity fields are filled,
                // so the target activity sees the merged values under "idAuthAppResp".
                bundle.putString("idAuthAppResp", new Gson().toJson(applResp));
                intent.setClass(this, Auth66Activity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case 66:
                bundle.putString("idAuthAppResp", new Gson().toJson(applResp));
                // An empty scene is handled like OPERATION_INPUT_LIVENESS. For example, mode 66
                // with OPERATION_INPUT_TAKE_PHOTO opens Auth66PhotoActivity.
                if (TextUtils.isEmpty(applResp.getAuthData().getAuthScene()) || AuthRequestContent.OPERATION_INPUT_LIVENESS.equals(applResp.getAuthData().getAuthScene())) {
                    intent.setClass(this, Auth66Activity.class);
                } else if (AuthRequestContent.OPERATION_INPUT_TAKE_PHOTO.equals(applResp.getAuthData().getAuthScene())) {
                    intent.setClass(this, Auth66PhotoActivity.class);
                } else if (AuthRequestContent.OPERATION_DECODE_TAKE_PHOTO.equals(applResp.getAuthData().getAuthScene())) {
                    intent.setClass(this, Auth66DecAndPhotoActivity.class);
                } else {
                    AuthUtil.sendAuthResult(applResp.getAuthorizInfo().getCertToken(), 4102);
                    finish();
                    // Leaves the switch before startActivity, so an unknown scene launches nothing
                    // after reporting 4102.
                    break;
                }
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            default:
                AuthUtil.sendAuthResult(applResp.getAuthorizInfo().getCertToken(), 4102);
                finish();
                break;
        }
    }

}

/*
 * Builds the JSON request bodies for each step of a remote identity-authentication API and sends
 * them through OkHttpUtils. Most request methods fill a request bean and add app identity data
 * read through WiiAuth.getContext(): package name, signature digest, device id, platform and a
 * value from WaUtils. The bean then goes to postBean, which serializes it with Gson and passes it
 * to postJson. postJson posts to a fixed endpoint with 20-second timeouts and wraps the caller's
 * ApiCallback in ResponseCallback, which parses the body into the requested response class. The
 * response from the application step supplies the authorization info and identity info for the
 * later badge requests.
 */
package cn.zaltalor.sdk.wiiauth.net;

import android.graphics.Bitmap;

import cn.zaltalor.http.okhttp.OkHttpUtils;
import cn.zaltalor.http.okhttp.callback.StringCallback;
import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.BaseResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthBadgeResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.IDAuthDataResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.LicenseResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.LivenessResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthApplResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resp.NiaAuthDataResp;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.BaseBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.IDAuthApplBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.IDAuthBageDataBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.IDAuthDataBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.LicenseBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.LivenessBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.NiaIdAuthDataBean;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.util.Base64Utils;
import cn.zaltalor.sdk.wiiauth.util.ImageUtils;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.dkble.IdCardData;
import cn.zaltalor.sdk.wiiauth.util.Logger;
import cn.zaltalor.sdk.wiiauth.util.SdkVersion;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

public class AuthRequests {
    /**
     * Application step: its IDAuthApplResp is what requestIdAuthBadge and
     * requestIdAuthBadgeFromCard later take as applResp.
     */
    public static void requestIdAuthAppl(Object tag, AuthRequestContent content, ApiCallback<IDAuthApplResp> callback) {
        IDAuthApplBean request = new IDAuthApplBean();
        IDAuthApplBean.AuthDataBean authDataBean = new IDAuthApplBean.AuthDataBean();
        AuthorizInfoBean authorizInfoBean = new AuthorizInfoBean();
        IDAuthApplBean.SdkVerifInfoBean sdkVerifInfoBean = new IDAuthApplBean.SdkVerifInfoBean();

        // The caller's integer mode is sent as authMode, together with the liveness and reader
        // version strings from SdkVersion.
        authDataBean.setAuthMode(content.getMode());
        authDataBean.setLvdtCtrlVersion(SdkVersion.getLivenessVersion());
        authDataBean.setReaderCtrlVersion(SdkVersion.getReaderVersion());

        authorizInfoBean.setCertToken(content.getCertToken());
        authorizInfoBean.setCertTokenSignature(content.getCertTokenSignature());


        // Every value here is derived from the context returned by WiiAuth.getContext(), so that
        // context must be available before this method runs.
        sdkVerifInfoBean.setAppId(AuthUtil.getAppPackageName(WiiAuth.getContext()));
        sdkVerifInfoBean.setAppSignature(AuthUtil.getAppSignatureMd5(WiiAuth.getContext()));
        sdkVerifInfoBean.setDeviceId(AuthUtil.getAndroidId(WiiAuth.getContext()));
        sdkVerifInfoBean.setPlatform("android");
        sdkVerifInfoBean.setAdditionalVerif(WaUtils.getWaHOST());


        // Both application requests hard-code API version "3.2.0" and client type "sdk".
        request.setApiVersion("3.2.0");
        request.setClientType("sdk");
        request.setAuthData(authDataBean);
        request.setAuthorizInfo(authorizInfoBean);
        request.setSdkVerifInfo(sdkVerifInfoBean);
        // Serializes the request once for this log line; postBean serializes it again to log it
        // and again for the body.
        Logger.log("idAuthAppl2:" + new Gson().toJson(request));
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/idauthappl", request, IDAuthApplResp.class, callback);
    }

    /**
     * Builds the same body with the same bean classes as requestIdAuthAppl, but posts to a
     * different endpoint, parses into NiaAuthApplResp, and does not write the extra log line.
     */
    public static void requestNiaAuthAppl(Object tag, AuthRequestContent content, ApiCallback<NiaAuthApplResp> callback) {
        IDAuthApplBean request = new IDAuthApplBean();
        IDAuthApplBean.AuthDataBean authDataBean = new IDAuthApplBean.AuthDataBean();
        AuthorizInfoBean authorizInfoBean = new AuthorizInfoBean();
        IDAuthApplBean.SdkVerifInfoBean sdkVerifInfoBean = new IDAuthApplBean.SdkVerifInfoBean();

        authDataBean.setAuthMode(content.getMode());
        authDataBean.setLvdtCtrlVersion(SdkVersion.getLivenessVersion());
        authDataBean.setReaderCtrlVersion(SdkVersion.getReaderVersion());

        authorizInfoBean.setCertToken(content.getCertToken());
        authorizInfoBean.setCertTokenSignature(content.getCertTokenSignature());


        sdkVerifInfoBean.setAppId(AuthUtil.getAppPackageName(WiiAuth.getContext()));
        sdkVerifInfoBean.setAppSignature(AuthUtil.getAppSignatureMd5(WiiAuth.getContext()));
        sdkVerifInfoBean.setDeviceId(AuthUtil.getAndroidId(WiiAuth.getContext()));
        sdkVerifInfoBean.setPlatform("android");
        sdkVerifInfoBean.setAdditionalVerif(WaUtils.getWaHOST());


        request.setApiVersion("3.2.0");
        request.setClientType("sdk");
        request.setAuthData(authDataBean);
        request.setAuthorizInfo(authorizInfoBean);
        request.setSdkVerifInfo(sdkVerifInfoBean);
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/niaidauthappl", request, NiaAuthApplResp.class, callback);
    }

    /**
     * Uses the context's package name directly rather than AuthUtil, and sends lvdtType as given
     * without checking it.
     */
    public static void requestLicense(Object tag, String lvdtType, ApiCallback<LicenseResp> callback) {
        LicenseBean request = new LicenseBean();
        request.setPlatform("android");
        request.setAppId(WiiAuth.getContext().getPackageName());
        request.setLvdtType(lvdtType);
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/getlicense", request, LicenseResp.class, callback);
    }

    /**
     * Mutates the caller's bean: any sdkVerifInfo or collectionInfo already set on it is replaced
     * before sending.
     */
    public static void requestIdAuthData(Object tag, IDAuthDataBean request, ApiCallback<IDAuthDataResp> callback) {
        IDAuthDataBean.SdkVerifInfoBean sdkVerifInfoBean = new IDAuthDataBean.SdkVerifInfoBean();
        sdkVerifInfoBean.setAppId(AuthUtil.getAppPackageName(WiiAuth.getContext()));
        sdkVerifInfoBean.setAppSignature(AuthUtil.getAppSignatureMd5(WiiAuth.getContext()));
        sdkVerifInfoBean.setDeviceId(AuthUtil.getAndroidId(WiiAuth.getContext()));
        sdkVerifInfoBean.setPlatform("android");
        sdkVerifInfoBean.setAdditionalVerif(WaUtils.getWaHOST());

        request.setCollectionInfo(AuthUtil.buildCollectionInfo());
        request.setSdkVerifInfo(sdkVerifInfoBean);
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/idauthdata", request, IDAuthDataResp.class, callback);
    }

    /**
     * Like requestIdAuthData but for the other endpoint; only sdkVerifInfo is replaced here, and
     * collectionInfo is left as the caller set it.
     */
    public static void requestNiaIdAuthData(Object tag, NiaIdAuthDataBean request, ApiCallback<NiaAuthDataResp> callback) {
        NiaIdAuthDataBean.SdkVerifInfoEntity sdkVerifInfoBean = new NiaIdAuthDataBean.SdkVerifInfoEntity();
        sdkVerifInfoBean.setAppId(AuthUtil.getAppPackageName(WiiAuth.getContext()));
        sdkVerifInfoBean.setAppSignature(AuthUtil.getAppSignatureMd5(WiiAuth.getContext()));
        sdkVerifInfoBean.setDeviceId(AuthUtil.getAndroidId(WiiAuth.getContext()));
        sdkVerifInfoBean.setPlatform("android");
        sdkVerifInfoBean.setAdditionalVerif(WaUtils.getWaHOST());

        request.setSdkVerifInfo(sdkVerifInfoBean);
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/niaidauthdata", request, NiaAuthDataResp.class, callback);
    }

    /**
     * Sends identity fields read from a card rather than those returned by the application step;
     * each field is passed through AuthUtil.removeSpaces before sending.
     */
    public static void requestIdAuthBadgeFromCard(Object tag, IDAuthApplResp applResp, IdCardData data, Bitmap portrait, ApiCallback<IDAuthBadgeResp> callback) {
        IDAuthBageDataBean request = new IDAuthBageDataBean();
        IDAuthBageDataBean.AuthData authDataBean = new IDAuthBageDataBean.AuthData();
        IdInfoBean idInfoBean = new IdInfoBean();
        idInfoBean.setAddress(AuthUtil.removeSpaces(data.address));
        idInfoBean.setBirthDate(AuthUtil.removeSpaces(data.birthDate));
        idInfoBean.setDepartment(AuthUtil.removeSpaces(data.department));
        idInfoBean.setFullName(AuthUtil.removeSpaces(data.fullName));
        idInfoBean.setIdStartDate(AuthUtil.removeSpaces(data.idStartDate));
        idInfoBean.setIdEndDate(AuthUtil.removeSpaces(data.idEndDate));
        idInfoBean.setIdNum(AuthUtil.removeSpaces(data.idNum));
        idInfoBean.setNation(AuthUtil.removeSpaces(data.nation));
        idInfoBean.setSex(AuthUtil.removeSpaces(data.sex));
        authDataBean.setIdInfo(idInfoBean);
        // Both images are converted to JPEG bytes and then Base64 text, so they fit in the JSON
        // body as strings.
        authDataBean.setPortrait(Base64Utils.encodeBase64(ImageUtils.bitmapToJpegBytes(portrait)));
        authDataBean.setReadImg(Base64Utils.encodeBase64(ImageUtils.bitmapToJpegBytes(data.readImage)));

        // Reuses IDAuthDataBean's nested class and sets only the app id and platform; the
        // signature, device id and additional verification are not sent on badge requests.
        IDAuthDataBean.SdkVerifInfoBean sdkVerifInfoBean = new IDAuthDataBean.SdkVerifInfoBean();
        sdkVerifInfoBean.setAppId(AuthUtil.getAppPackageName(WiiAuth.getContext()));
        sdkVerifInfoBean.setPlatform("android");

        request.setAuthData(authDataBean);
        request.setSdkVerifInfo(sdkVerifInfoBean);
        // Authorization info from the application response links this badge request to the earlier
        // application.
        request.setAuthorizInfo(applResp.getAuthorizInfo());
        request.setCollectionInfo(AuthUtil.buildCollectionInfo());
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/idauthbadge", request, IDAuthBadgeResp.class, callback);
    }

    /**
     * Uses the identity info the server returned in applResp, and sends only the portrait, with no
     * read image.
     */
    public static void requestIdAuthBadge(Object tag, IDAuthApplResp applResp, Bitmap portrait, ApiCallback<IDAuthBadgeResp> callback) {
        IDAuthBageDataBean request = new IDAuthBageDataBean();
        IDAuthBageDataBean.AuthData authDataBean = new IDAuthBageDataBean.AuthData();

        authDataBean.setIdInfo(applResp.getIdInfo());
        authDataBean.setPortrait(Base64Utils.encodeBase64(ImageUtils.bitmapToJpegBytes(portrait)));

        IDAuthDataBean.SdkVerifInfoBean sdkVerifInfoBean = new IDAuthDataBean.SdkVerifInfoBean();
        sdkVerifInfoBean.setAppId(AuthUtil.getAppPackageName(WiiAuth.getContext()));
        sdkVerifInfoBean.setPlatform("android");

        request.setAuthData(authDataBean);
        request.setSdkVerifInfo(sdkVerifInfoBean);
        request.setAuthorizInfo(applResp.getAuthorizInfo());
        request.setCollectionInfo(AuthUtil.buildCollectionInfo());
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/idauthbadge", request, IDAuthBadgeResp.class, callback);
    }

    /**
     * The caller's bean is posted as is; no app identity or collection info is added here.
     */
    public static void requestLiveness(Object tag, LivenessBean request, ApiCallback<LivenessResp> callback) {
        postBean(tag, "https://rz.weijing.gov.cn/v2/api/idactivelive", request, LivenessResp.class, callback);
    }


    /**
     * The bound T extends BaseResp lets ResponseCallback read getRetCode() from any parsed
     * response.
     */
    public static <T extends BaseResp> void postBean(Object tag, String url, BaseBean request, Class<T> responseClass, ApiCallback<T> callback) {
        Logger.debug(new Gson().toJson(request));
        postJson(tag, url, new Gson().toJson(request), responseClass, callback);
    }

    /**
     * Sends the JSON as a string body with a UTF-8 JSON media type; connect, read and write
     * timeouts are each 20000 ms, and the result reaches the caller only through ResponseCallback.
     */
    public static <T extends BaseResp> void postJson(Object tag, String url, String jsonString, Class<T> responseClass, ApiCallback<T> callback) {
        OkHttpUtils
                .postString()
                .url(url).tag(tag)
                .content(jsonString)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .connTimeOut(20000L)
                .readTimeOut(20000L)
                .writeTimeOut(20000L)
                .execute(new ResponseCallback<>(callback, responseClass));
    }

    /**
     * Adapts the library's string callback to ApiCallback. The listener's onAfter runs before
     * onFailure or onSuccess, and the library's own onAfter is not forwarded.
     */
    private static class ResponseCallback<T extends BaseResp> extends StringCallback {
        /**
         * Receives the forwarded callbacks.
         */
        private ApiCallback<T> listener;
        /**
         * Tells Gson which response type to build from the body.
         */
        private Class<T> respClass;

        /**
         * Every HTTP response body that reaches this callback goes through handleResponse.
         */
        @Override
        public void onResponse(String response, int id) {
            handleResponse(response, id);
        }


        @Override
        public void onBefore(Request request, int id) {
            super.onBefore(request, id);
            listener.onBefore(request, id);
        }

        /**
         * Only the library default runs here; the listener's onAfter is called once in each of
         * onError and handleResponse instead.
         */
        @Override
        public void onAfter(int id) {
            super.onAfter(id);
        }

        ResponseCallback(ApiCallback<T> listener, Class<T> respClass) {
            this.listener = listener;
            this.respClass = respClass;
        }

        /**
         * On failure the listener gets the Call and the exception but no body or result code.
         */
        @Override
        public void onError(Call call, Exception e, int id) {
            listener.onAfter(id);
            listener.onFailure(call, e);
        }

        /**
         * Only JsonSyntaxException is caught, so other exceptions from parsing still propagate.
         * The raw body is always handed to onSuccess.
         */
        public void handleResponse(String response, int id) {
            // Stays null if parsing throws, so a bad body still reaches onSuccess, with a null
            // object.
            T resp = null;
            try {
                resp = new Gson().fromJson(response, respClass);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Example: a body that parses with retCode 0 gives onSuccess(resp, body, 0); a body
            // that raises JsonSyntaxException gives onSuccess(null, body, -1).
            listener.onAfter(id);
            // unparsable responses are reported with result code -1
            listener.onSuccess(resp, response, (resp == null ? -1 : resp.getRetCode()));
        }
    }

}

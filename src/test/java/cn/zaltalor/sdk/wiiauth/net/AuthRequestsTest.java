/*
 * Drives each AuthRequests call against a local IdentityServer stub and checks what reaches the
 * flow's callback. setUp creates a fresh server, initialises the SDK and hands the server's client
 * to OkHttpUtils, so requests go to the stub until a test stops it or swaps the client. Each call
 * gets its own Reply, whose await pumps the main looper until onSuccess or onFailure has fired.
 * The assertions then read the parsed bean, the status code and the raw body that Reply recorded.
 */
package cn.zaltalor.sdk.wiiauth.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import cn.zaltalor.http.okhttp.OkHttpUtils;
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
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.IDAuthDataBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.LivenessBean;
import cn.zaltalor.sdk.wiiauth.net.bean.resquest.NiaIdAuthDataBean;
import cn.zaltalor.sdk.wiiauth.net.callback.ApiCallback;
import cn.zaltalor.sdk.wiiauth.util.Base64Utils;
import cn.zaltalor.sdk.wiiauth.util.ImageUtils;
import cn.zaltalor.sdk.wiiauth.util.dkble.IdCardData;
import cn.zaltalor.stubs.dkble.IdCard;
import cn.zaltalor.stubs.server.IdentityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestsTest {
    /**
     * Stub server whose client() is handed to OkHttpUtils in setUp; its constants name the
     * non-zero codes the tests expect back.
     */
    private IdentityServer server;
    /**
     * A 64x64 flat-coloured bitmap, sent as is to the badge requests and as Base64 JPEG bytes in
     * the data and liveness requests.
     */
    private Bitmap portrait;

    /** Records what AuthRequests hands the flow's callback. */
    static class Reply<T> extends ApiCallback<T> {
        /**
         * Parsed bean given to onSuccess; it stays null when only onFailure fires.
         */
        T result;
        /**
         * Raw response text given to onSuccess; the unparsable-body case compares it with the page
         * that was served.
         */
        String body;
        /**
         * Code given to onSuccess: 0 on the passing replies here, -1 for a body that could not be
         * parsed, and a server constant for refusals.
         */
        int code;
        /**
         * Exception given to onFailure; it stays null when the reply arrived through onSuccess.
         */
        Exception failure;
        /**
         * Set by either callback, and polled by await.
         */
        boolean done;

        @Override
        public void onSuccess(T result, String body, int code) {
            this.result = result;
            this.body = body;
            this.code = code;
            done = true;
        }

        @Override
        public void onFailure(Call call, Exception e) {
            failure = e;
            done = true;
        }

        /**
         * Polls at most 500 times with a 10 ms sleep each time, which gives the 5 s named in the
         * assertion. It returns this so a caller can chain .result or .code.
         */
        Reply<T> await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                // Runs queued main-looper tasks, so a reply posted to the main thread is delivered
                // inside the loop rather than never.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no callback within 5 s", done);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so one test stopping it leaves the next one unaffected.
        server = new IdentityServer();
        WiiAuth.initSDK(RuntimeEnvironment.getApplication());
        // Must follow the server's creation, since its client is what routes every OkHttpUtils
        // call to the stub.
        OkHttpUtils.initClient(server.client());
        portrait = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.rgb(200, 160, 140));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The signature is derived from the token, e.g. "tok-id" gives "sig-tok-id", so both fields
     * are non-empty.
     */
    private static AuthRequestContent request(String token, int mode) {
        AuthRequestContent content = new AuthRequestContent();
        content.setCertToken(token);
        content.setCertTokenSignature("sig-" + token);
        content.setMode(mode);
        return content;
    }

    /**
     * Carries only the cert token, which ties a data request to its earlier application.
     */
    private static AuthorizInfoBean authorizInfo(String token) {
        AuthorizInfoBean info = new AuthorizInfoBean();
        info.setCertToken(token);
        return info;
    }

    /**
     * The calls run in a fixed order because later ones reuse earlier results: applResp from the
     * first call feeds both badge requests, and the tok-id and tok-nia tokens reappear in the data
     * and liveness requests.
     */
    @Test
    public void eachRequestDeliversTheParsedReply() throws Exception {
        Reply<IDAuthApplResp> appl = new Reply<>();
        AuthRequests.requestIdAuthAppl(this, request("tok-id", 66), appl);
        IDAuthApplResp applResp = appl.await().result;
        assertEquals(0, appl.code);
        assertEquals("tok-id", applResp.getAuthorizInfo().getCertToken());
        // The mode 66 sent in the request comes back in the reply's auth data.
        assertEquals(66, applResp.getAuthData().getMode());

        Reply<NiaAuthApplResp> niaAppl = new Reply<>();
        AuthRequests.requestNiaAuthAppl(this, request("tok-nia", 146), niaAppl);
        assertEquals(146, niaAppl.await().result.getAuthData().getAuthMode());

        IdInfoBean idInfo = new IdInfoBean();
        idInfo.setFullName("张三");
        idInfo.setIdNum("11010519491231002X");
        IDAuthDataBean data = new IDAuthDataBean();
        IDAuthDataBean.AuthDataBean authData = new IDAuthDataBean.AuthDataBean();
        authData.setIdInfo(idInfo);
        authData.setPortrait(Base64Utils.encodeBase64(ImageUtils.bitmapToJpegBytes(portrait)));
        data.setAuthData(authData);
        data.setAuthorizInfo(authorizInfo("tok-id"));
        Reply<IDAuthDataResp> idData = new Reply<>();
        AuthRequests.requestIdAuthData(this, data, idData);
        assertEquals("00", idData.await().result.getResStr());
        assertEquals(0, idData.code);

        NiaIdAuthDataBean niaData = new NiaIdAuthDataBean();
        niaData.setAuthorizInfo(authorizInfo("tok-nia"));
        niaData.setAuthData(new NiaIdAuthDataBean.AuthDataEntity());
        Reply<NiaAuthDataResp> nia = new Reply<>();
        AuthRequests.requestNiaIdAuthData(this, niaData, nia);
        assertEquals("0", nia.await().result.getResStr());

        // the badge carries the application's id info: without it the real-name check fails
        Reply<IDAuthBadgeResp> noIdInfo = new Reply<>();
        AuthRequests.requestIdAuthBadge(this, applResp, portrait, noIdInfo);
        assertEquals("10", noIdInfo.await().result.getResStr());
        assertEquals(IdentityServer.NOT_PASSED, noIdInfo.code);

        // Once the id info built above is attached, the same application reply passes with "00"
        // and code 0.
        applResp.setIdInfo(idInfo);
        Reply<IDAuthBadgeResp> badge = new Reply<>();
        AuthRequests.requestIdAuthBadge(this, applResp, portrait, badge);
        assertEquals("00", badge.await().result.getResStr());
        assertEquals(0, badge.code);

        // Card record built from the stub IdCard's data bytes; its fields are given positionally
        // as strings.
        IdCardData card = new IdCardData(new IdCard("李四", "1", "01", "19900307", "北京市东城区示例路1号",
                "110101199003071233", "北京市公安局东城分局", "20200101", "20300101").data,
                RuntimeEnvironment.getApplication());
        Reply<IDAuthBadgeResp> fromCard = new Reply<>();
        // Reuses applResp, which now holds id info; the card-based badge reports a three-character
        // result string.
        AuthRequests.requestIdAuthBadgeFromCard(this, applResp, card, portrait, fromCard);
        assertEquals("000", fromCard.await().result.getResStr());

        LivenessBean live = new LivenessBean();
        LivenessBean.AuthDataBean liveData = new LivenessBean.AuthDataBean();
        liveData.setPortrait(Base64Utils.encodeBase64(ImageUtils.bitmapToJpegBytes(portrait)));
        LivenessBean.AuthorizInfoBean liveToken = new LivenessBean.AuthorizInfoBean();
        liveToken.setCertToken("tok-id");
        live.setAuthData(liveData);
        live.setAuthorizInfo(liveToken);
        Reply<LivenessResp> liveness = new Reply<>();
        AuthRequests.requestLiveness(this, live, liveness);
        // For liveness only the code and a non-null bean are checked.
        assertEquals(0, liveness.await().code);
        assertNotNull(liveness.result);
    }

    /**
     * A refused licence comes through onSuccess with the server's code and a parsed bean whose
     * license is null, not through onFailure.
     */
    @Test
    public void licenceIsRefused() throws Exception {
        Reply<LicenseResp> licence = new Reply<>();
        AuthRequests.requestLicense(this, "cloudWalk", licence);
        assertEquals(IdentityServer.LICENSE_REFUSED, licence.await().code);
        assertNull(licence.failure);
        assertNull(licence.result.getLicense());
    }

    @Test
    public void transportFailureAndUnparsableBody() throws Exception {
        // With the server stopped the call fails in transport, so only onFailure fires and result
        // stays null.
        server.stop();
        Reply<IDAuthApplResp> refused = new Reply<>();
        AuthRequests.requestIdAuthAppl(this, request("tok-id", 66), refused);
        assertNotNull(refused.await().failure);
        assertNull(refused.result);

        // a reply that is not the bean's JSON reaches onSuccess with -1 and the raw body
        final String page = "<html>502 Bad Gateway</html>";
        // The new client's interceptor answers every call itself with HTTP 200 and an HTML body,
        // so no server is reached.
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(page, MediaType.get("text/html"))).build()).build());
        Reply<BaseResp> garbled = new Reply<>();
        // Calls postJson directly with BaseResp as the target type; the interceptor answers before
        // any connection is made.
        AuthRequests.postJson(this, "https://rz.weijing.gov.cn/v2/api/idauthappl", "{}", BaseResp.class, garbled);
        assertEquals(-1, garbled.await().code);
        assertNull(garbled.result);
        assertEquals(page, garbled.body);
        assertNull(garbled.failure);
    }
}

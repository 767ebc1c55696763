package cn.zaltalor.sdk.wiiauth.net.bean.resquest;

/**
 * Request body for the backend liveness check of a captured portrait.
 */
public class LivenessBean extends BaseBean {

    private AuthDataBean authData;
    private AuthorizInfoBean authorizInfo;

    public void setAuthData(AuthDataBean authData) {
        this.authData = authData;
    }

    public void setAuthorizInfo(AuthorizInfoBean authorizInfo) {
        this.authorizInfo = authorizInfo;
    }

    public static class AuthDataBean {
        private String portrait;

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }
    }

    /**
     * Only the cert token is set here.
     */
    public static class AuthorizInfoBean extends cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean {
    }
}

/*
 * Reply to the NIA application step. Besides retCode and retMessage from BaseResp, it carries the
 * authorization info and the auth mode.
 */
package cn.zaltalor.sdk.wiiauth.net.bean.resp;

import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;

/**
 * Server reply to the NIA application step.
 */
public class NiaAuthApplResp extends BaseResp {

    private AuthorizInfoBean authorizInfo;
    /**
     * Both objects stay null unless the reply filled them, so check for null before reading
     * authMode. authMode itself defaults to 0.
     */
    private AuthDataBean authData;

    public AuthorizInfoBean getAuthorizInfo() {
        return authorizInfo;
    }

    public AuthDataBean getAuthData() {
        return authData;
    }

    public static class AuthDataBean {
        private int authMode;

        public int getAuthMode() {
            return authMode;
        }

        public void setAuthMode(int authMode) {
            this.authMode = authMode;
        }
    }
}

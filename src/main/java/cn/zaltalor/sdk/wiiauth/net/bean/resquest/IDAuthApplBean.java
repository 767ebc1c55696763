/*
 * Request body for the application step. It carries the auth mode with the liveness and reader
 * control versions, the cert token and its signature, and SDK verification info.
 */
package cn.zaltalor.sdk.wiiauth.net.bean.resquest;

import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;

/**
 * Request body for the application step (ID and NIA chains alike).
 */
public class IDAuthApplBean extends BaseBean {

    private AuthDataBean authData;
    private AuthorizInfoBean authorizInfo;
    private SdkVerifInfoBean sdkVerifInfo;

    public void setAuthData(AuthDataBean authData) {
        this.authData = authData;
    }

    public void setAuthorizInfo(AuthorizInfoBean authorizInfo) {
        this.authorizInfo = authorizInfo;
    }

    /**
     * Accepts only this class's SdkVerifInfoBean. An IDAuthDataBean.SdkVerifInfoBean instance does
     * not fit, even though the fields are the same.
     */
    public void setSdkVerifInfo(SdkVerifInfoBean sdkVerifInfo) {
        this.sdkVerifInfo = sdkVerifInfo;
    }

    /**
     * Unlike IDAuthDataBean.AuthDataBean, this one carries control versions rather than identity
     * or portrait.
     */
    public static class AuthDataBean {
        private int authMode;
        private String lvdtCtrlVersion;
        private String readerCtrlVersion;

        public void setAuthMode(int authMode) {
            this.authMode = authMode;
        }

        public void setLvdtCtrlVersion(String lvdtCtrlVersion) {
            this.lvdtCtrlVersion = lvdtCtrlVersion;
        }

        public void setReaderCtrlVersion(String readerCtrlVersion) {
            this.readerCtrlVersion = readerCtrlVersion;
        }
    }

    /**
     * Same fields as IDAuthDataBean's.
     */
    public static class SdkVerifInfoBean extends IDAuthDataBean.SdkVerifInfoBean {
    }
}

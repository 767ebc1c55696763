package cn.zaltalor.sdk.wiiauth.net.bean.resquest;

import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;

/**
 * Request body for the NIA data check; the portrait is left out by the simple NIA flow.
 */
public class NiaIdAuthDataBean extends BaseBean {

    private AuthDataEntity authData;
    private AuthorizInfoBean authorizInfo;
    private SdkVerifInfoEntity sdkVerifInfo;

    public void setAuthData(AuthDataEntity authData) {
        this.authData = authData;
    }

    public void setAuthorizInfo(AuthorizInfoBean authorizInfo) {
        this.authorizInfo = authorizInfo;
    }

    public void setSdkVerifInfo(SdkVerifInfoEntity sdkVerifInfo) {
        this.sdkVerifInfo = sdkVerifInfo;
    }

    public static class AuthDataEntity {
        private String portrait;

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }
    }

    /**
     * Same fields as IDAuthDataBean's.
     */
    public static class SdkVerifInfoEntity extends IDAuthDataBean.SdkVerifInfoBean {
    }
}

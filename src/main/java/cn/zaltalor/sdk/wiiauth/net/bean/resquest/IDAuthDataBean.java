/*
 * Request body for the ID data check, built by filling nested objects and attaching them with
 * setters. AuthDataBean holds mode, identity and portrait; CollectionInfo holds the location;
 * SdkVerifInfoBean holds app and device verification values; AuthorizInfoBean holds the cert
 * token. These classes have only setters, so their content cannot be read back through methods.
 */
package cn.zaltalor.sdk.wiiauth.net.bean.resquest;

import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;

/**
 * Request body for the ID data check: identity, portrait (Base64 JPEG) and where it was taken.
 * CollectionInfo and SdkVerifInfoBean are shared with IDAuthBageDataBean.
 */
public class IDAuthDataBean extends BaseBean {

    private AuthDataBean authData;
    private AuthorizInfoBean authorizInfo;
    private CollectionInfo collectionInfo;
    private SdkVerifInfoBean sdkVerifInfo;

    /**
     * Setters keep references, not copies. Changes made to an attached object after setting still
     * show up when the body is serialized.
     */
    public void setAuthData(AuthDataBean authData) {
        this.authData = authData;
    }

    public void setAuthorizInfo(AuthorizInfoBean authorizInfo) {
        this.authorizInfo = authorizInfo;
    }

    public void setCollectionInfo(CollectionInfo collectionInfo) {
        this.collectionInfo = collectionInfo;
    }

    public void setSdkVerifInfo(SdkVerifInfoBean sdkVerifInfo) {
        this.sdkVerifInfo = sdkVerifInfo;
    }

    public static class AuthDataBean {
        /**
         * authMode defaults to 0 when setAuthMode is never called.
         */
        private int authMode;
        private IdInfoBean idInfo;
        private String portrait;

        public void setAuthMode(int authMode) {
            this.authMode = authMode;
        }

        public void setIdInfo(IdInfoBean idInfo) {
            this.idInfo = idInfo;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }
    }

    /**
     * 采集信息：采集时设备的位置（由宿主通过 WiiAuth.setLatestLocation 提供）。
     */
    public static class CollectionInfo {
        /**
         * Stored as the given String, and null when no location was set.
         */
        private String location;

        public void setLocation(String location) {
            this.location = location;
        }
    }

    /**
     * Five String fields, each null until set. IDAuthApplBean.SdkVerifInfoBean extends this class
     * to reuse them.
     */
    public static class SdkVerifInfoBean {
        private String appId;
        private String appSignature;
        private String deviceId;
        private String platform;
        private String additionalVerif;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAppSignature(String appSignature) {
            this.appSignature = appSignature;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setAdditionalVerif(String additionalVerif) {
            this.additionalVerif = additionalVerif;
        }
    }
}

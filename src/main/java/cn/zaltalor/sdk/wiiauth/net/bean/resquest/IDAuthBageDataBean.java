/*
 * Request body for the badge authentication call, built on BaseBean. It combines the captured auth
 * data with authorization info and reuses the collection-info and SDK-verification types nested in
 * IDAuthDataBean. Any change to those nested classes therefore changes the shape of this request
 * too. All members are plain fields with accessors and no validation.
 */
package cn.zaltalor.sdk.wiiauth.net.bean.resquest;

import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;

public class IDAuthBageDataBean extends BaseBean{

    private AuthData authData;
    private AuthorizInfoBean authorizInfo;
    private IDAuthDataBean.CollectionInfo collectionInfo;
    private IDAuthDataBean.SdkVerifInfoBean sdkVerifInfo;

    public AuthData getAuthData() {
        return authData;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    public AuthorizInfoBean getAuthorizInfo() {
        return authorizInfo;
    }

    public void setAuthorizInfo(AuthorizInfoBean authorizInfo) {
        this.authorizInfo = authorizInfo;
    }

    public IDAuthDataBean.CollectionInfo getCollectionInfo() {
        return collectionInfo;
    }

    public void setCollectionInfo(IDAuthDataBean.CollectionInfo collectionInfo) {
        this.collectionInfo = collectionInfo;
    }

    public IDAuthDataBean.SdkVerifInfoBean getSdkVerifInfo() {
        return sdkVerifInfo;
    }

    public void setSdkVerifInfo(IDAuthDataBean.SdkVerifInfoBean sdkVerifInfo) {
        this.sdkVerifInfo = sdkVerifInfo;
    }


    /**
     * Captured identity data: the parsed ID info plus two strings, a portrait and a read image.
     * Their encoding is left to whoever sets them, and any of the three may be null.
     */
    public static class AuthData {
        private IdInfoBean idInfo;
        private String portrait;
        private String readImg;

        public IdInfoBean getIdInfo() {
            return idInfo;
        }

        public void setIdInfo(IdInfoBean idInfo) {
            this.idInfo = idInfo;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }

        public String getReadImg() {
            return readImg;
        }

        public void setReadImg(String readImg) {
            this.readImg = readImg;
        }
    }
}

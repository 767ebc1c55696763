/*
 * Holds the parsed reply to an ID authentication application: on top of the fields inherited from
 * BaseResp it carries an API version string, authorization info, the server-issued auth data and
 * ID info. Every member is a plain field with a getter and setter, so the class enforces no rules
 * of its own and accepts null or zero in any field. The nested AuthDataBean groups two parallel
 * sets of values, one prefixed auth and one prefixed cpdl, each with a mode, a business id and a
 * nonce, next to a general mode and a scene.
 */
package cn.zaltalor.sdk.wiiauth.net.bean.resp;

import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;
import cn.zaltalor.sdk.wiiauth.net.bean.IdInfoBean;

@SuppressWarnings("all")
public class IDAuthApplResp extends BaseResp {

    private String apiVersion;
    private AuthorizInfoBean authorizInfo;
    /**
     * Settings for the authentication step; null until something sets them, so callers must check
     * before reading the nested values.
     */
    private AuthDataBean authData;
    private IdInfoBean idInfo;

    public String getApiVersion() { return apiVersion; }
    public void setApiVersion(String apiVersion) { this.apiVersion = apiVersion; }

    public AuthorizInfoBean getAuthorizInfo() { return authorizInfo; }
    public void setAuthorizInfo(AuthorizInfoBean authorizInfo) { this.authorizInfo = authorizInfo; }

    public AuthDataBean getAuthData() { return authData; }
    public void setAuthData(AuthDataBean authData) { this.authData = authData; }

    public IdInfoBean getIdInfo() { return idInfo; }
    public void setIdInfo(IdInfoBean idInfo) { this.idInfo = idInfo; }

    /**
     * Unset int fields read as 0 and unset String fields read as null, so these getters alone
     * cannot tell a missing mode or business id from a real zero.
     */
    public static class AuthDataBean {

        private int mode;
        private String authScene;
        private int authMode;
        private String authNonce;
        private int authBusinId;
        private int cpdlBusinId;
        private String cpdlNonce;
        private int cpdlMode;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public String getAuthScene() { return authScene; }
        public void setAuthScene(String authScene) { this.authScene = authScene; }

        public int getAuthMode() { return authMode; }
        public void setAuthMode(int authMode) { this.authMode = authMode; }

        public int getCpdlMode() {
            return cpdlMode;
        }

        public void setCpdlMode(int cpdlMode) {
            this.cpdlMode = cpdlMode;
        }

        public int getAuthBusinId() {
            return authBusinId;
        }

        public void setAuthBusinId(int authBusinId) {
            this.authBusinId = authBusinId;
        }

        public String getAuthNonce() {
            return authNonce;
        }

        public void setAuthNonce(String authNonce) {
            this.authNonce = authNonce;
        }

        public int getCpdlBusinId() {
            return cpdlBusinId;
        }

        public void setCpdlBusinId(int cpdlBusinId) {
            this.cpdlBusinId = cpdlBusinId;
        }

        public String getCpdlNonce() {
            return cpdlNonce;
        }

        public void setCpdlNonce(String cpdlNonce) {
            this.cpdlNonce = cpdlNonce;
        }
    }
}

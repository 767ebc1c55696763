/*
 * Holds the reply to an ID authentication badge request: beside the BaseResp fields it carries an
 * API version, authorization info, a result string and an optional push outcome. The members are
 * plain fields with getters and setters, so nothing is checked and any of them may be null. The
 * nested PushDataResp reports a push component name, a client id and two flags: whether the push
 * ran synchronously and whether it succeeded. Both flags are false until set.
 */
package cn.zaltalor.sdk.wiiauth.net.bean.resp;

import cn.zaltalor.sdk.wiiauth.net.bean.AuthorizInfoBean;

@SuppressWarnings("all")
public class IDAuthBadgeResp extends BaseResp {

    private String apiVersion;
    private AuthorizInfoBean authorizInfo;
    /**
     * Result text with no format enforced here, so callers must check it for null or short length
     * before indexing into it.
     */
    private String resStr;
    private PushDataResp pushResp;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public AuthorizInfoBean getAuthorizInfo() {
        return authorizInfo;
    }

    public void setAuthorizInfo(AuthorizInfoBean authorizInfo) {
        this.authorizInfo = authorizInfo;
    }

    public String getResStr() {
        return resStr;
    }

    public void setResStr(String resStr) {
        this.resStr = resStr;
    }

    public PushDataResp getPushResp() {
        return pushResp;
    }

    public void setPushResp(PushDataResp pushResp) {
        this.pushResp = pushResp;
    }

    public static class PushDataResp {

        private String pushCompName;
        private boolean synchPush;
        private boolean succeeded;
        private String pushClientId;

        public String getPushClientId() {
            return pushClientId;
        }

        public void setPushClientId(String pushClientId) {
            this.pushClientId = pushClientId;
        }

        public String getPushCompName() {
            return pushCompName;
        }

        public void setPushCompName(String pushCompName) {
            this.pushCompName = pushCompName;
        }

        public boolean isSucceeded() {
            return succeeded;
        }

        public void setSucceeded(boolean succeeded) {
            this.succeeded = succeeded;
        }

        public boolean isSynchPush() {
            return synchPush;
        }

        public void setSynchPush(boolean synchPush) {
            this.synchPush = synchPush;
        }


    }
}

/*
 * Plain holder for a cert token and its signature, stored as given without checks. Request beans
 * embed it, and NiaAuthApplResp carries one back from the server.
 */
package cn.zaltalor.sdk.wiiauth.net.bean;

/**
 * 授权信息：业务方签发的 certToken 及其签名。
 */
public class AuthorizInfoBean {

    private String certToken;
    private String certTokenSignature;

    public String getCertToken() {
        return certToken;
    }

    public void setCertToken(String certToken) {
        this.certToken = certToken;
    }

    public String getCertTokenSignature() {
        return certTokenSignature;
    }

    public void setCertTokenSignature(String certTokenSignature) {
        this.certTokenSignature = certTokenSignature;
    }
}

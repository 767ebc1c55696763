package cn.zaltalor.sdk.wiiauth.net.bean.resp;

/**
 * Fields every server reply carries. retCode 0 means the request passed; any other value comes
 * with the server's retMessage.
 */
public class BaseResp {

    private int retCode;
    private String retMessage;

    public int getRetCode() {
        return retCode;
    }

    public String getRetMessage() {
        return retMessage;
    }
}

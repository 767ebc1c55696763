package cn.zaltalor.sdk.wiiauth.net.bean.resp;

/**
 * resStr holds one character per check, '0' when that check passed.
 */
public class IDAuthDataResp extends BaseResp {

    private String resStr;

    public String getResStr() {
        return resStr;
    }
}

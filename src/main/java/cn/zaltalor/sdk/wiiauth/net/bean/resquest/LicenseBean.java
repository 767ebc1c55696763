/*
 * Holds the three string values of a licence request on top of BaseBean's; each starts null and is
 * written only through its own setter.
 */
package cn.zaltalor.sdk.wiiauth.net.bean.resquest;

/**
 * Licence request for one liveness engine type.
 */
public class LicenseBean extends BaseBean {

    private String platform;
    private String appId;
    private String lvdtType;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLvdtType(String lvdtType) {
        this.lvdtType = lvdtType;
    }
}

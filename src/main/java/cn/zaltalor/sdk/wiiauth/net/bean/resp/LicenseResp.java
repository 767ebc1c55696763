package cn.zaltalor.sdk.wiiauth.net.bean.resp;

/**
 * Reply to the licence request. license is null when the server refuses.
 */
public class LicenseResp extends BaseResp {

    private License license;

    public License getLicense() {
        return license;
    }

    public static class License {
        private String licenseStr;

        public String getLicenseStr() {
            return licenseStr;
        }
    }
}

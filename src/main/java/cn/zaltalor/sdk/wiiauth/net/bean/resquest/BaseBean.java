package cn.zaltalor.sdk.wiiauth.net.bean.resquest;

/**
 * Fields every request body carries; posted as JSON by AuthRequests.postBean.
 */
public class BaseBean {

    private String apiVersion;
    private String clientType;

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}

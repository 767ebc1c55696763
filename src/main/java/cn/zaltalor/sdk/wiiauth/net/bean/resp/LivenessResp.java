package cn.zaltalor.sdk.wiiauth.net.bean.resp;

/**
 * Reply to the backend liveness check; retCode 0 means the portrait passed.
 */
public class LivenessResp extends BaseResp {
}

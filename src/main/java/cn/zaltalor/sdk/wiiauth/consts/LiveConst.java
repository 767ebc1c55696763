/*
 * Holds two public string constants that serve as type identifier values.
 */
package cn.zaltalor.sdk.wiiauth.consts;

public class LiveConst {
    public final static String SENSE_TIME_TYPE = "senseTime";
    public final static String CLOUD_WALK_TYPE = "cloudWalk";
}

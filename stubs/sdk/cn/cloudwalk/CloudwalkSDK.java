// Stand-in for the CloudWalk liveness SDK (cannot be had here), with only the members LiveActivity
// calls. Its licence check refuses every key: cwInit never returns 0, and an engine that failed
// its check starts no detection, analyses no frame, calls back nothing and verifies no face.
// What lies behind the licence is tried by calling LivessCallBack as the real engine would.
package cn.cloudwalk;

import android.content.Context;

import cn.cloudwalk.callback.LivessCallBack;

public class CloudwalkSDK {
    /** cwInit has not run (or the engine was destroyed). */
    private static final int RET_NOT_INIT = 20001;
    /** The licence key was refused (no right for this app id). */
    private static final int RET_LICENSE_REFUSED = 20007;

    public enum DetectType {
        LIVE_DETECT
    }

    private int initRet = RET_NOT_INIT;

    /**
     * Checks the licence key. No key is valid here, so the result is never 0.
     */
    public int cwInit(Context context, String licKey) {
        initRet = RET_LICENSE_REFUSED;
        return initRet;
    }

    // Detection settings and controls: without a licence there is no detection to apply them to.

    public void cwLivessInfoCallback(LivessCallBack callBack) {
    }

    public void setWorkType(DetectType type) {
    }

    public void setStageflag(int flag) {
    }

    public void cwResetLivenessTarget() {
    }

    public void cwStartLivess(int type) {
    }

    public void cwStopLivess() {
    }

    /**
     * Frames are analysed only behind the licence: a refused engine drops them and returns its
     * init result.
     */
    public int cwPushFrame(byte[] frame, int width, int height, int rotation, int cameraId, int inCnt) {
        return initRet;
    }

    /**
     * 0 when the best face passed; a refused engine kept no face and returns its init result.
     */
    public int cwVerifyBestImg() {
        return initRet;
    }

    /** No face is kept without a licence. */
    public byte[] cwGetOriBestFace() {
        return null;
    }

    public byte[] cwGetClipedBestFace() {
        return null;
    }

    public void cwClearBestFace() {
    }

    public void cwDestory() {
        initRet = RET_NOT_INIT;
    }
}

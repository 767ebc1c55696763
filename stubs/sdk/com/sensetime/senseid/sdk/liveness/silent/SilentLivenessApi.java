// Stand-in for the SenseTime silent liveness SDK (cannot be had here), with only the members
// SilentLivenessActivity calls. Its licence check refuses every licence: init always reports a
// licence error through onError and never calls onInitialized, so no frame is ever analysed.
// What lies behind the licence is tried by calling the OnLivenessListener as the SDK would.
package com.sensetime.senseid.sdk.liveness.silent;

import android.content.Context;
import android.graphics.Rect;

import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

import java.io.File;

public final class SilentLivenessApi {

    private SilentLivenessApi() {
    }

    /**
     * Checks the licence file, then would load the model. A missing file is reported as such;
     * any licence that is there cannot be verified here and is refused.
     */
    public static void init(Context context, String licensePath, String modelPath, OnLivenessListener listener) {
        if (!new File(licensePath).isFile()) {
            listener.onError(ResultCode.STID_E_LICENSE_FILE_NOT_FOUND);
            return;
        }
        listener.onError(ResultCode.STID_E_LICENSE_INVALID);
    }

    // Detection settings and input: without a licence there is no detection to apply them to.

    public static void setFaceDistanceRate(float min, float max) {
    }

    public static void setBrowOcclusion(boolean enable) {
    }

    public static void setDetectTimeout(long timeoutMillis) {
    }

    public static void inputData(byte[] image, PixelFormat format, int rotation, Rect detectRect, boolean isFrontCamera, boolean mirror) {
    }

    public static void cancel() {
    }
}

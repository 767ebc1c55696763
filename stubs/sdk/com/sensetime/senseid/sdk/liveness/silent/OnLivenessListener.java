// Stand-in for the SenseTime silent liveness SDK (cannot be had here): the listener
// SilentLivenessActivity implements, as the SDK calls it.
package com.sensetime.senseid.sdk.liveness.silent;

import android.graphics.Rect;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceOcclusion;

import java.util.List;

public interface OnLivenessListener {

    /** Licence and model loaded: frames may be put in. */
    void onInitialized();

    /**
     * @param status     0 fine, 1 not facing, 2 not still, 3 occluded
     * @param distStatus -1 too close, 0 fine, 1 too far
     */
    void onStatusUpdate(int status, FaceOcclusion occlusion, int distStatus);

    void onError(ResultCode resultCode);

    /**
     * Detection ended; on OK, encryptImages holds the chosen frame(s) as image files and faceRect
     * the face in them.
     */
    void onDetectOver(ResultCode resultCode, byte[] bestImage, List encryptImages, Rect faceRect);
}

// Stand-in for the SenseTime silent liveness SDK (cannot be had here): which face parts are
// occluded; each state is 2 when that part is covered.
package com.sensetime.senseid.sdk.liveness.silent.type;

public class FaceOcclusion {
    private final int browOcclusionState;
    private final int eyeOcclusionState;
    private final int noseOcclusionState;
    private final int mouthOcclusionState;

    public FaceOcclusion(int brow, int eye, int nose, int mouth) {
        browOcclusionState = brow;
        eyeOcclusionState = eye;
        noseOcclusionState = nose;
        mouthOcclusionState = mouth;
    }

    public int getBrowOcclusionState() {
        return browOcclusionState;
    }

    public int getEyeOcclusionState() {
        return eyeOcclusionState;
    }

    public int getNoseOcclusionState() {
        return noseOcclusionState;
    }

    public int getMouthOcclusionState() {
        return mouthOcclusionState;
    }
}

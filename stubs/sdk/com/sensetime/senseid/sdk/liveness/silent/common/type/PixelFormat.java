// Stand-in for the SenseTime silent liveness SDK (cannot be had here): frame pixel formats.
package com.sensetime.senseid.sdk.liveness.silent.common.type;

public enum PixelFormat {
    NV21
}

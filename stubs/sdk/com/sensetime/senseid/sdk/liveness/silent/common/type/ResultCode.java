// Stand-in for the SenseTime silent liveness SDK (cannot be had here): the SDK's result codes.
package com.sensetime.senseid.sdk.liveness.silent.common.type;

public enum ResultCode {
    OK,
    STID_E_LICENSE_FILE_NOT_FOUND,
    STID_E_LICENSE_INVALID,
    /** No live face within the detect timeout. */
    STID_E_TIMEOUT,
    /** The face was judged not live. */
    STID_E_HACK
}

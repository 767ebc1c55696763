package cn.zaltalor.sdk.wiiauth.senseid;

import android.app.Activity;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

/**
 * SDK 结果码转为 SilentLivenessActivity 的 result code. 0 (left), 2 (permissions) and 3 (camera)
 * are the activity's own, so the SDK's failures take 4 and up; any code not listed gives
 * RESULT_FIRST_USER (1).
 */
final class ResultCodeConverter {

    private ResultCodeConverter() {
    }

    static int toResultCode(ResultCode resultCode) {
        switch (resultCode) {
            case OK:
                return Activity.RESULT_OK;
            case STID_E_LICENSE_FILE_NOT_FOUND:
                return 4;
            case STID_E_LICENSE_INVALID:
                return 5;
            case STID_E_TIMEOUT:
                return 6;
            case STID_E_HACK:
                return 7;
            default:
                return Activity.RESULT_FIRST_USER;
        }
    }
}

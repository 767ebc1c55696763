/*
 * Builds one directory path under the external storage root, computed at class load.
 */
package cn.zaltalor.sdk.wiiauth.consts;

import android.os.Environment;

public class StoragePaths {
    public static final String sensetimeDir = Environment.getExternalStorageDirectory().getPath() + "/sensetime/";
}

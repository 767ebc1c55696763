/*
 * Static helpers for the liveness screens: whether a camera with a given facing exists, the
 * display density rounded to an integer, and whether the screen has a navigation bar.
 */
package cn.zaltalor.live.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

public class Utils {

    /**
     * @param facing Camera.CameraInfo.CAMERA_FACING_FRONT or CAMERA_FACING_BACK
     */
    public static boolean isHasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns on the first camera with that facing, and returns false when the device reports
        // no cameras.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * 屏幕密度取整，用作 dp 到 px 的倍数.
     */
    public static int getScale(Context context) {
        // Math.round rounds halves up, so density 1.5 gives 2 and 2.75 gives 3.
        return Math.round(context.getResources().getDisplayMetrics().density);
    }

    /**
     * 是否有虚拟导航栏：屏幕实际尺寸大于应用可用尺寸.
     */
    public static boolean hasNavBar(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point real = new Point();
        Point size = new Point();
        display.getRealSize(real);
        display.getSize(size);
        // A difference on either axis counts.
        return real.x > size.x || real.y > size.y;
    }
}

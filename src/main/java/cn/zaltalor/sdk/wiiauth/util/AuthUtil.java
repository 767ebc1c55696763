package cn.zaltalor.sdk.wiiauth.util;

import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

public class AuthUtil {

    /**
     * 测量视图在不受限时的宽高（用于尚未显示的视图）。
     */
    public static Size measureView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * 在视图中心模拟一次点按（按下、抬起）。
     */
    public static void simulateClick(View view) {
        long downTime = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}

/*
 * Scales a view up and back during one run, driven by the Android animation framework. initialize
 * records the view's centre, applyTransformation scales about that centre on each frame, and the
 * listener installed in the constructor passes the end event on to the optional callback. The
 * callback is read only when the animation ends, so it may be set or replaced any time before
 * then.
 */
package cn.zaltalor.sdk.wiiauth.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import cn.zaltalor.sdk.wiiauth.widget.anim.AnimationCallback;

/**
 * 弹跳动画：视图以中心为轴放大到 1.05 倍再回到原大小，结束时通知 AnimationCallback。
 */
public class CallbackAnimation extends Animation {

    private float pivotX, pivotY;
    private AnimationCallback callback;

    public CallbackAnimation() {
        // 300 ms in total, so the peak scale falls at 150 ms.
        setDuration(300);
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.onAnimationDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the centre of the animated view itself, not of its parent.
        pivotX = width / 2f;
        pivotY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 -> 0.5 放大，0.5 -> 1 还原
        float scale = 1f + 0.05f * (1f - Math.abs(2f * interpolatedTime - 1f));
        // Example: at interpolatedTime 0.25, |2*0.25-1| = 0.5, so scale = 1 + 0.05*0.5 = 1.025;
        // the peak 1.05 comes at 0.5 and both ends give exactly 1.
        t.getMatrix().setScale(scale, scale, pivotX, pivotY);
    }
}

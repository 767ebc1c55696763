/*
 * Single-method listener that CallbackAnimation calls when its animation ends.
 */
package cn.zaltalor.sdk.wiiauth.widget.anim;

/**
 * 动画结束回调
 */
public interface AnimationCallback {
    void onAnimationDone();
}

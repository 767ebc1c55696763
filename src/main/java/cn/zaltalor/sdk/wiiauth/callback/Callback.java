/*
 * A generic one-method callback that delivers one result value of type T.
 */
package cn.zaltalor.sdk.wiiauth.callback;

/**
 * 回调接口
 *
 */
@SuppressWarnings("WeakerAccess")
public interface Callback<T> {
    void onResult(T t);
}

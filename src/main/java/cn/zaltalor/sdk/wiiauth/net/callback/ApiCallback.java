package cn.zaltalor.sdk.wiiauth.net.callback;

import okhttp3.Call;
import okhttp3.Request;

@SuppressWarnings("all")
public abstract class ApiCallback<T> {
    /**
     * Subclasses must implement both failure and success handling.
     */
    public abstract void onFailure(Call call, Exception e);

    /**
     * The hooks have empty defaults, so subclasses override them only when needed.
     */
    public void onRetry(Request request, int count){}

    public void onBefore(Request request, int id) {}

    public void onAfter(int id) {}

    public abstract void onSuccess(T result, String response, int retCode);

    public void onProgress(int percent) {}
}

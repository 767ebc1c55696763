/*
 * Gives the program one shared OkHttpClient and a Handler on the main looper. getInstance builds a
 * default client lazily unless initClient has already installed one. RequestCall.execute reads the
 * instance when it runs, so the client current at execute time sends the request, not the one
 * current at build time. postString starts a request chain, and runOnMainThread carries callbacks
 * back to the UI thread.
 */
package cn.zaltalor.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import cn.zaltalor.http.okhttp.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

/**
 * 基于 OkHttp 的网络请求工具：持有一个共享的 OkHttpClient，回调都在主线程执行。
 */
public class OkHttpUtils {
    /**
     * volatile lets the double-checked read in getInstance see an instance that another thread has
     * fully constructed.
     */
    private static volatile OkHttpUtils instance;

    private final OkHttpClient okHttpClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /**
     * Replaces the shared client; requests built afterwards go through it.
     */
    public static OkHttpUtils initClient(OkHttpClient okHttpClient) {
        // This write takes no lock and replaces any existing instance, including a default one
        // made earlier by getInstance.
        instance = new OkHttpUtils(okHttpClient);
        return instance;
    }

    /**
     * Falls back to a default client when initClient has not run.
     */
    public static OkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils(new OkHttpClient());
                }
            }
        }
        return instance;
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}

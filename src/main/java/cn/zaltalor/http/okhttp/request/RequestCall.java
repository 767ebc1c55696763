/*
 * Sends one prepared Request and routes the outcome to a StringCallback. execute first derives a
 * per-call client when any timeout is positive, calls onBefore on the caller's thread, then
 * enqueues. OkHttp's worker thread reads the reply. Each outcome (transport error, non-2xx code,
 * read error or success) is posted through OkHttpUtils to the main thread and followed there by
 * onAfter.
 */
package cn.zaltalor.http.okhttp.request;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import cn.zaltalor.http.okhttp.OkHttpUtils;
import cn.zaltalor.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One built request. Timeouts set here (milliseconds) apply to this call only; execute sends it
 * asynchronously and delivers the outcome, then onAfter, on the main thread.
 */
public class RequestCall {
    private final Request request;
    /**
     * Zero, the default, or a negative value keeps the shared client's setting for that timeout.
     */
    private long connTimeOut;
    private long readTimeOut;
    private long writeTimeOut;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public void execute(final StringCallback callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        OkHttpClient client = utils.getOkHttpClient();
        // Only a positive value triggers newBuilder. For example, readTimeOut(5000) alone gives a
        // derived client with a 5 s read timeout, while the connect and write timeouts stay as the
        // shared client's. The shared client itself is left unchanged.
        if (connTimeOut > 0 || readTimeOut > 0 || writeTimeOut > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (connTimeOut > 0) builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            if (readTimeOut > 0) builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            if (writeTimeOut > 0) builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            client = builder.build();
        }
        // Every call passes id 0 to each callback method.
        final int id = 0;
        callback.onBefore(request, id);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailure(utils, call, e, callback, id);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A reply with a non-2xx status, for example 404, is reported through onError
                    // as an IOException naming the code, and its body is never parsed.
                    if (!response.isSuccessful()) {
                        sendFailure(utils, call, new IOException("request failed, response's code is : " + response.code()), callback, id);
                        return;
                    }
                    // The body is read here on the OkHttp thread, before the finally block closes
                    // the response. Only the resulting String crosses to the main thread.
                    final String body = callback.parseNetworkResponse(response, id);
                    utils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body, id);
                            callback.onAfter(id);
                        }
                    });
                } catch (IOException e) {
                    sendFailure(utils, call, e, callback, id);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void sendFailure(OkHttpUtils utils, final Call call, final Exception e, final StringCallback callback, final int id) {
        utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
                callback.onAfter(id);
            }
        });
    }
}

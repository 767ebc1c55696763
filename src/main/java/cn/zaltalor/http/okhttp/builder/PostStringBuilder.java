/*
 * Collects a url, tag, body string and media type, then turns them into an OkHttp POST Request
 * wrapped in a RequestCall. Nothing is sent until that call's execute runs. Each build makes a new
 * Request from the current fields, so the builder can be reused.
 */
package cn.zaltalor.http.okhttp.builder;

import cn.zaltalor.http.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds a POST whose body is the given string, sent with the given media type
 * (text/plain by default).
 */
public class PostStringBuilder {
    private String url;
    private Object tag;
    private String content;
    /**
     * The charset in this media type also decides how RequestBody.create encodes the content
     * string.
     */
    private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

    public PostStringBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostStringBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public RequestCall build() {
        Request request = new Request.Builder()
                .url(url)
                .tag(tag)
                .post(RequestBody.create(content, mediaType))
                .build();
        return new RequestCall(request);
    }
}

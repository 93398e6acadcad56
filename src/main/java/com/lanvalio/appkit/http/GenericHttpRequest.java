package com.lanvalio.appkit.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Volley request tagged with the given tag (so a queue can cancel it by tag), holding its own
 * headers, and sent on the queue it was built with.
 */
public abstract class GenericHttpRequest<T> extends Request<T> {

    private final RequestQueue mQueue;
    private final Response.Listener<T> mListener;
    private final Map<String, String> mHeaders = new HashMap<>();

    /**
     * @param url May be null when the subclass overrides getUrl().
     */
    public GenericHttpRequest(@Nonnull Object tag,
                              @Nonnull RequestQueue queue,
                              int method,
                              @Nullable String url,
                              @Nullable Map<String, String> headers,
                              @Nullable Response.Listener<T> listener,
                              @Nullable Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        setTag(tag);
        mQueue = queue;
        mListener = listener;
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    public void setHeader(@Nonnull String name, @Nonnull String value) {
        mHeaders.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void send() {
        mQueue.add(this);
    }

    /**
     * The body decoded with the charset of its Content-Type, UTF-8 when it names none.
     */
    protected String parseNetworkResponseAsString(@Nonnull NetworkResponse response) {
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}

/*
 * A Volley request that decodes the response body with the charset named in its headers and reads
 * it with Gson into one fixed class. Parsing runs in parseNetworkResponse on Volley's network
 * side, and the result or a ParseError reaches the listener or the error listener through
 * GenericHttpRequest. The full constructor takes its own Gson and method; the short one uses the
 * shared compact Gson and GET.
 */
package com.lanvalio.appkit.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.lanvalio.appkit.GsonUtils;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request whose JSON response is read by Gson into the given class.
 */
public class GsonHttpRequest<T> extends GenericHttpRequest<T> {

    /**
     * Only a Class is kept, so generic targets read raw: List.class, for example, yields a list of
     * Gson's map objects.
     */
    private final Class<T> mClass;
    private final Gson mGson;

    /**
     * A GET read with the shared Gson.
     */
    public GsonHttpRequest(@Nonnull Object tag,
                           @Nonnull RequestQueue queue,
                           @Nonnull Class<T> clazz,
                           @Nonnull String url,
                           @Nullable Map<String, String> headers,
                           @Nullable Response.Listener<T> listener,
                           @Nullable Response.ErrorListener errorListener) {
        this(tag, queue, clazz, GsonUtils.mGson, Request.Method.GET, url, headers, listener, errorListener);
    }

    public GsonHttpRequest(@Nonnull Object tag,
                           @Nonnull RequestQueue queue,
                           @Nonnull Class<T> clazz,
                           @Nonnull Gson gson,
                           int method,
                           @Nonnull String url,
                           @Nullable Map<String, String> headers,
                           @Nullable Response.Listener<T> listener,
                           @Nullable Response.ErrorListener errorListener) {
        super(tag, queue, method, url, headers, listener, errorListener);
        mClass = clazz;
        mGson = gson;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // An empty body makes Gson return null, which is delivered as a success carrying null.
            final T data = mGson.fromJson(parseNetworkResponseAsString(response), mClass);
            // Cache entries follow the server's caching headers, so Volley's cache can keep or
            // expire the response accordingly.
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Throwable t) {
            // Any Throwable, malformed JSON included, becomes a ParseError sent to the error
            // listener instead of escaping the network thread.
            return Response.error(new ParseError(t));
        }
    }
}

package com.lanvalio.appkit.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.lanvalio.appkit.Log;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Singleton holding the app's one Volley request queue.
 */
public final class HttpRequestManager {

    private final static String DTAG = "HttpRequestManager";

    private static HttpRequestManager instance = null;

    private final RequestQueue mRequestQueue;

    private HttpRequestManager(@Nonnull Context context, String invoker) {
        Log.i(DTAG, "Initializing from " + invoker + "...");
        // Built as Volley.newRequestQueue does on current Android, without its path to the
        // Apache HTTP client, which the platform no longer has.
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                                         new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized HttpRequestManager getInstance(@Nonnull Context context) {
        if (instance == null) {
            instance = new HttpRequestManager(context, Log.getCaller());
        }
        return instance;
    }

    @Nonnull
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}

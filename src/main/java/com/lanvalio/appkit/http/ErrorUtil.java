package com.lanvalio.appkit.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

/**
 * Kinds of Volley errors, and the server's answer carried by one, for logs.
 */
public final class ErrorUtil {

    private ErrorUtil() {}

    /**
     * Volley reports HTTP 401 and 403 as AuthFailureError.
     */
    public static boolean isAuthFailureError(VolleyError error) {
        return error instanceof AuthFailureError;
    }

    public static boolean isNoConnectionError(VolleyError error) {
        return error instanceof NoConnectionError;
    }

    public static boolean isTimeoutError(VolleyError error) {
        return error instanceof TimeoutError;
    }

    /**
     * @return The status code and headers of the server's answer, or "" when there was none.
     */
    public static String dumpServerErrorHeader(VolleyError error) {
        final NetworkResponse response = (error != null) ? error.networkResponse : null;
        return (response == null) ? "" : response.statusCode + " " + response.headers;
    }

    /**
     * @return The body of the server's answer as UTF-8 text, or "" when there was none.
     */
    public static String dumpServerErrorBody(VolleyError error) {
        final NetworkResponse response = (error != null) ? error.networkResponse : null;
        return (response == null || response.data == null) ? "" : new String(response.data, StandardCharsets.UTF_8);
    }
}

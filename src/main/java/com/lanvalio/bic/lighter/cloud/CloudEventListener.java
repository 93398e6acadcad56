package com.lanvalio.bic.lighter.cloud;

import com.lanvalio.appkit.GenericEventListener;

import java.io.File;

/**
 * Cloud results, delivered on the main thread. Listeners override only the callbacks they need;
 * the others do nothing.
 */
public interface CloudEventListener extends GenericEventListener {

    default void onAppLogUploadProgress(float progress) { }

    default void onAppLogUploadSuccess() { }

    default void onAppLogUploadFailed() { }

    default void onDataCollectTimestampSuccess(String macAddress) { }

    default void onDataCollectTimestampError(String macAddress) { }

    default void onAwsUploadSuccess(File file) { }

    /**
     * The server did not know the credentials (HTTP 401). The tag is the uploaded File.
     */
    default void onInvalidCredentials(Object tag) { }

    /**
     * The server refused the request's authentication (HTTP 403).
     */
    default void onServerAuthFailure(Object tag) { }

    default void onServerTimeout(Object tag) { }

    /**
     * Any other failure: server error, no connection, unreadable answer.
     */
    default void onServerError(Object tag) { }
}

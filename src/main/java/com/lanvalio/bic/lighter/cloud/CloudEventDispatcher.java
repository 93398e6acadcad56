package com.lanvalio.bic.lighter.cloud;

import android.os.Looper;
import android.os.Message;

import com.android.volley.VolleyError;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.http.ErrorUtil;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Relays the results of the cloud requests to the registered CloudEventListeners, on the looper
 * given at construction.
 */
class CloudEventDispatcher extends GenericEventDispatcher<CloudEventListener> {

    private static final int MSG_APP_LOG_UPLOAD_PROGRESS = 0;
    private static final int MSG_APP_LOG_UPLOAD_SUCCESS = 1;
    private static final int MSG_APP_LOG_UPLOAD_FAILED = 2;
    private static final int MSG_DATA_COLLECT_TS_SUCCESS = 3;
    private static final int MSG_DATA_COLLECT_TS_FAILED = 4;
    private static final int MSG_AWS_UPLOAD_SUCCESS = 5;
    private static final int MSG_INVALID_CREDENTIALS = 6;
    private static final int MSG_SERVER_AUTH_FAILURE = 7;
    private static final int MSG_SERVER_TIMEOUT = 8;
    private static final int MSG_SERVER_ERROR = 9;

    CloudEventDispatcher(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        for (CloudEventListener listener : filter(CloudEventListener.class)) {
            switch (msg.what) {
                case MSG_APP_LOG_UPLOAD_PROGRESS:
                    listener.onAppLogUploadProgress((Float) msg.obj);
                    break;
                case MSG_APP_LOG_UPLOAD_SUCCESS:
                    listener.onAppLogUploadSuccess();
                    break;
                case MSG_APP_LOG_UPLOAD_FAILED:
                    listener.onAppLogUploadFailed();
                    break;
                case MSG_DATA_COLLECT_TS_SUCCESS:
                    listener.onDataCollectTimestampSuccess((String) msg.obj);
                    break;
                case MSG_DATA_COLLECT_TS_FAILED:
                    listener.onDataCollectTimestampError((String) msg.obj);
                    break;
                case MSG_AWS_UPLOAD_SUCCESS:
                    listener.onAwsUploadSuccess((File) msg.obj);
                    break;
                case MSG_INVALID_CREDENTIALS:
                    listener.onInvalidCredentials(msg.obj);
                    break;
                case MSG_SERVER_AUTH_FAILURE:
                    listener.onServerAuthFailure(msg.obj);
                    break;
                case MSG_SERVER_TIMEOUT:
                    listener.onServerTimeout(msg.obj);
                    break;
                case MSG_SERVER_ERROR:
                    listener.onServerError(msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    void postAppLogUploadProgress(float progress) {
        postEvent(MSG_APP_LOG_UPLOAD_PROGRESS, progress);
    }

    void postAppLogUploadSuccess() {
        postEvent(MSG_APP_LOG_UPLOAD_SUCCESS, null);
    }

    void postAppLogUploadFailed() {
        postEvent(MSG_APP_LOG_UPLOAD_FAILED, null);
    }

    void postDataCollectTimestampSuccess(String macAddress) {
        postEvent(MSG_DATA_COLLECT_TS_SUCCESS, macAddress);
    }

    void postDataCollectTimestampFailed(String macAddress) {
        postEvent(MSG_DATA_COLLECT_TS_FAILED, macAddress);
    }

    void postAwsUploadSuccess(File file) {
        postEvent(MSG_AWS_UPLOAD_SUCCESS, file);
    }

    /**
     * HTTP 401 means invalid credentials, any other authentication refusal (403) an auth failure;
     * then timeout; everything else is a server error. The file is the listeners' tag.
     */
    void postAwsUploadError(File file, VolleyError error) {
        final int status = (error.networkResponse != null) ? error.networkResponse.statusCode : 0;
        if (ErrorUtil.isAuthFailureError(error) && status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            postEvent(MSG_INVALID_CREDENTIALS, file);
        } else if (ErrorUtil.isAuthFailureError(error)) {
            postEvent(MSG_SERVER_AUTH_FAILURE, file);
        } else if (ErrorUtil.isTimeoutError(error)) {
            postEvent(MSG_SERVER_TIMEOUT, file);
        } else {
            postEvent(MSG_SERVER_ERROR, file);
        }
    }
}

/*
 * Fetches, for one lighter address, the time up to which data was last collected, and stores it in
 * CloudSettings. send() queues a Gson-parsed request to the address-specific URL from the
 * settings. A response is converted to milliseconds, saved, and then announced to the dispatcher,
 * while any error is only logged and announced as a failure for the same address.
 */
package com.lanvalio.bic.lighter.cloud;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.ErrorUtil;
import com.lanvalio.appkit.http.GsonHttpRequest;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

class CloudDataCollectTimestampReq {
    private static final String DTAG = "CloudDataCollectTimestampReq";

    private final CloudSettings mSettings;
    private final CloudEventDispatcher mDispatcher;
    private final String mMacAddress;

    /**
     * Each attempt waits up to 10 s, with two retries and no growth in the timeout.
     */
    private final DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(10 * 1000 /* timeout */, 2 /* retry */, 1f /* backoffMultiplier */);

    CloudDataCollectTimestampReq(final CloudSettings settings, final CloudEventDispatcher dispatcher, final String address) {
        mSettings = settings;
        mDispatcher = dispatcher;
        mMacAddress = address;
    }

    void send() {
        new DataCollectTimestampReq().send();
    }

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.i(DTAG, "Error while fetching data collect timestamp: " + error);
            final String errorBody = ErrorUtil.dumpServerErrorBody(error);
            Log.e(DTAG, "HEADER -> " + ErrorUtil.dumpServerErrorHeader(error));
            Log.e(DTAG, "BODY   -> " + errorBody);
            mDispatcher.postDataCollectTimestampFailed(mMacAddress);
        }
    };

    private final Response.Listener<DataCollectTimestamp> mResponseListener = new Response.Listener<DataCollectTimestamp>() {
        @Override
        public void onResponse(final DataCollectTimestamp response) {
            Log.i(DTAG, "Successfully fetched " + response);
            // Saved before the success event, so handlers that read the setting see the new value.
            mSettings.setDataCollectTimestamp(response.getTimestamp());
            mDispatcher.postDataCollectTimestampSuccess(mMacAddress);
        }
    };

    private final class DataCollectTimestampReq extends GsonHttpRequest<DataCollectTimestamp> {
        DataCollectTimestampReq() {
            super(DTAG, mSettings.getRequestQueue(),
                    DataCollectTimestamp.class,
                    mSettings.getDataCollectTimestampUrl(mMacAddress),
                    null, mResponseListener, mErrorListener);
            setRetryPolicy(mRetryPolicy);
            setShouldCache(false);
        }
    }

    /**
     * Filled by the Gson request; a response without last_ts leaves the constructor's 0, giving a
     * timestamp of 0 ms.
     */
    private static final class DataCollectTimestamp {
        private final long last_ts;

        DataCollectTimestamp() {
            last_ts = 0;
        }

        long getTimestamp() {
            // last_ts is treated as seconds, so 1500 becomes 1500000 ms.
            return last_ts * 1000;
        }

        @Override
        @Nonnull
        public String toString() {
            // Prints the converted milliseconds as a DateTime for the log.
            return MoreObjects.toStringHelper(this).add("ts", new DateTime(getTimestamp())).toString();
        }
    }
}

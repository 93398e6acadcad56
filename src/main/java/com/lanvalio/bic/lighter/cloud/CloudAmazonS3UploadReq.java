/*
 * Uploads one recorded file to an S3 bucket with a single signed PUT. send() builds the inner
 * request, whose constructor computes an HMAC-SHA1 signature over the method, content type, date
 * and resource path. It sets that signature as the Authorization header, together with the
 * matching Date header. The body is the whole file, read when Volley asks for it, and the outer
 * listeners turn the outcome into success or error events on the dispatcher that carry the file.
 */
package com.lanvalio.bic.lighter.cloud;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.ErrorUtil;
import com.lanvalio.appkit.http.GenericHttpRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class CloudAmazonS3UploadReq {
    private static final String DTAG = "CloudAmazonS3UploadReq";
    private final static String DATA_PATH = "data";

    /**
     * HTTP-date style with a numeric zone offset. The same string goes into the signed text and
     * the Date header, which must agree.
     */
    private static final SimpleDateFormat mDateFormat =
            new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);

    /**
     * Each attempt waits up to 30 s, with three retries at an unchanged timeout since the
     * multiplier is 1.
     */
    private final DefaultRetryPolicy mRetryPolicy =
            new DefaultRetryPolicy(30000 /* timeout */, 3 /* retry */, 1f /* backoffMultiplier */);

    private final File mFile;

    private final CloudSettings mSettings;
    private final CloudEventDispatcher mDispatcher;

    CloudAmazonS3UploadReq(final CloudSettings settings, final CloudEventDispatcher dispatcher, final File file) {
        mFile = file;
        mSettings = settings;
        mDispatcher = dispatcher;
    }

    void send() {
        new AmazonS3UploadReq().send();
    }

    private static final String BUCKET_NAME = "demo-upload-bucket";

    private class AmazonS3UploadReq extends GenericHttpRequest<String> {
        AmazonS3UploadReq() {
            super(mFile, mSettings.getRequestQueue(), Request.Method.PUT, null, null, mResponseListener, mErrorListener);
            final Date now = new Date();
            final String date = mDateFormat.format(now);
            // The resource path for signing is the bucket then the key, matching the virtual-host
            // URL from getUrl; both must name the same object.
            final String uriToFile = "/" + BUCKET_NAME + "/" + DATA_PATH + "/" + mFile.getName();
            // The text to sign is the method, an empty line where a content MD5 would go, the
            // content type, the date and the resource, each separated by a newline.
            final String toSign = "PUT\n\n" + getBodyContentType() + "\n" + date + "\n" + uriToFile;

            try {
                final Mac mac = Mac.getInstance("HmacSHA1");
                final SecretKeySpec key = new SecretKeySpec(mSettings.getAwsSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA1");
                mac.init(key);
                final byte[] rawHmac = mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8));
                // The signature is the Base64 form of the raw HMAC bytes.
                String signature = BaseEncoding.base64().encode(rawHmac);
                if (signature != null) {
                    signature = signature.replaceAll("\n", "");
                }
                final String authorization = "AWS " + mSettings.getAwsAccessKey() + ":" + signature;
                setHeader("Accept", "*/*");
                setHeader("Date", date);
                setHeader("Authorization", authorization);
            } catch (Throwable e) {
                Log.e(DTAG, "Unable to sign the upload of " + mFile, e);
            }
            setRetryPolicy(mRetryPolicy);
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            return super.getHeaders();
        }

        @Override
        public String getUrl() {
            return String.format("https://%s.s3.amazonaws.com/%s/%s", BUCKET_NAME, DATA_PATH, mFile.getName());
        }

        @Override
        protected Response<String> parseNetworkResponse(final NetworkResponse response) {
            return Response.success(parseNetworkResponseAsString(response), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            byte[] result;

            // A missing file uploads an empty body; a read error fails the request.
            if ((mFile != null) && mFile.exists() && mFile.isFile()) {
                try {
                    // Reads the whole file into memory whenever Volley asks for the body.
                    result = Files.toByteArray(mFile);
                } catch (Throwable e) {
                    Log.e(DTAG, "Exception while converting journal to byte[]", e);
                    throw new AuthFailureError("Unable to read " + mFile);
                }
            } else {
                Log.w(DTAG, "No journal found - sending empty byte[]");
                result = "".getBytes();
            }
            return result;
        }

        @Override
        public String getBodyContentType() {
            // Also part of the signed text, so a change here is reflected in both the header and
            // the signature.
            return "application/octet-stream";
        }
    }

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.i(DTAG, "AWS Update upload failed " + error);
            Log.i(DTAG, "Header: " + ErrorUtil.dumpServerErrorHeader(error));
            Log.i(DTAG, "Body  : " + ErrorUtil.dumpServerErrorBody(error));
            // Reports the failure together with the file it concerns.
            mDispatcher.postAwsUploadError(mFile, error);
        }
    };

    private final Response.Listener<String> mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(final String response) {
            Log.i(DTAG, "Successfully sent: " + mFile);
            mDispatcher.postAwsUploadSuccess(mFile);
        }
    };
}

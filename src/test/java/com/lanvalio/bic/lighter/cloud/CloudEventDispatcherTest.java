/*
 * Checks that CloudEventDispatcher turns each Volley upload error into the matching listener
 * callback. Events are posted to the main looper and delivered when it is idled, keeping their
 * order, with the File passed as the tag.
 */
package com.lanvalio.bic.lighter.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudEventDispatcherTest {

    /**
     * A Volley response carrying only a status code, with an empty body and no headers.
     */
    private static NetworkResponse status(int code) {
        return new NetworkResponse(code, new byte[0], false, 0, Collections.emptyList());
    }

    /** An S3 upload error reaches the listeners by kind, tagged with the file. */
    @Test
    public void awsUploadErrorKinds() {
        // The tag prints as the File's path, "session.raw", in each recorded entry.
        final File file = new File("session.raw");
        final List<String> kinds = new ArrayList<>();
        final CloudEventDispatcher dispatcher = new CloudEventDispatcher(Looper.getMainLooper());
        dispatcher.register(new CloudEventListener() {
            @Override
            public void onInvalidCredentials(Object tag) {
                kinds.add("credentials " + tag);
            }

            @Override
            public void onServerAuthFailure(Object tag) {
                kinds.add("auth " + tag);
            }

            @Override
            public void onServerTimeout(Object tag) {
                kinds.add("timeout " + tag);
            }

            @Override
            public void onServerError(Object tag) {
                kinds.add("server " + tag);
            }
        });

        // Status 401 becomes onInvalidCredentials, while 403 below becomes onServerAuthFailure.
        dispatcher.postAwsUploadError(file, new AuthFailureError(status(401)));
        dispatcher.postAwsUploadError(file, new AuthFailureError(status(403)));
        dispatcher.postAwsUploadError(file, new TimeoutError());
        dispatcher.postAwsUploadError(file, new ServerError(status(500)));
        // A NoConnectionError has no callback of its own and arrives as onServerError, which is
        // why "server" appears twice.
        dispatcher.postAwsUploadError(file, new NoConnectionError());
        // Nothing is delivered until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("credentials session.raw", "auth session.raw", "timeout session.raw",
                                   "server session.raw", "server session.raw"), kinds);
    }
}

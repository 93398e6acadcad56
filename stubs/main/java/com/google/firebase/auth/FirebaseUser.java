/*
 * Holds a uid and mints an unsigned local ID token, not Firebase's signed one; forceRefresh is
 * ignored.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in (see FirebaseAuth): the signed-in user; its ID token is an unsigned JWT naming it,
 * valid for an hour.
 */
public class FirebaseUser {

    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        final long now = System.currentTimeMillis() / 1000;
        final String claims = String.format("{\"user_id\":\"%s\",\"iat\":%d,\"exp\":%d}", mUid, now, now + 3600);
        final BaseEncoding base64 = BaseEncoding.base64Url().omitPadding();
        final String token = base64.encode("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encode(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        return Tasks.forResult(new GetTokenResult(token));
    }
}

package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Firebase Auth (a sign-in service, not served here): signs in with a custom token
 * whose claims name the identity toolkit as audience, are not expired and hold a uid; the user is
 * that uid. The signature is not checked (the service holds no key here). Only the members the
 * app calls.
 */
public class FirebaseAuth {

    private static final String AUDIENCE =
            "https://identitytoolkit.googleapis.com/google.identity.identitytoolkit.v1.IdentityToolkit";

    private static FirebaseAuth instance = null;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        final String uid;
        try {
            final String payload = token.split("\\.")[1];
            final JsonObject claims = JsonParser.parseString(
                    new String(BaseEncoding.base64Url().omitPadding().decode(payload), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (!AUDIENCE.equals(claims.get("aud").getAsString())
                    || claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
                throw new IllegalArgumentException("wrong audience or expired");
            }
            uid = claims.get("uid").getAsString();
        } catch (RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect", e));
        }
        final FirebaseUser user = new FirebaseUser(uid);
        return Tasks.forResult(() -> user);
    }
}

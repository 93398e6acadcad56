package com.google.firebase.auth;

/**
 * Stand-in (see FirebaseAuth): an ID token.
 */
public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}

/*
 * User identity for a session; from() fills both id and type with "unknown" on every call.
 */
package com.lanvalio.bic.lighter.data;

import androidx.annotation.NonNull;

public final class UserInfo {
    private final String Id;
    private final String Type;

    UserInfo(@NonNull String id, @NonNull String type) {
        super();
        Id = id;
        Type = type;
    }

    @NonNull
    static UserInfo from() {
        return new UserInfo("unknown", "unknown");
    }

}

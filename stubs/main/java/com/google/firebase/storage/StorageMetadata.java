/*
 * Keeps only custom metadata and, unlike Firebase, offers no getter to read it.
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (see FirebaseStorage): an upload's custom metadata, kept in memory only.
 */
public class StorageMetadata {

    private final Map<String, String> mCustomMetadata;

    private StorageMetadata(Map<String, String> customMetadata) {
        mCustomMetadata = customMetadata;
    }

    public static class Builder {
        private final Map<String, String> mCustomMetadata = new HashMap<>();

        public Builder setCustomMetadata(String key, String value) {
            mCustomMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(new HashMap<>(mCustomMetadata));
        }
    }
}

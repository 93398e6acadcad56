package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage (not served here): the bucket is the local folder
 * &lt;stub.dir&gt;/storage (system property stub.dir, default target/stub); an object is the file at
 * its path in that folder. Only the members the app calls.
 */
public class FirebaseStorage {

    private static FirebaseStorage instance = null;

    private final File mBucket = new File(System.getProperty("stub.dir", "target/stub"), "storage");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(mBucket, "");
    }
}

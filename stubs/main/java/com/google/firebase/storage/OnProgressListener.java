package com.google.firebase.storage;

/**
 * Stand-in (see FirebaseStorage): told of a task's progress.
 */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}

/*
 * Copies a local file into a local folder on a background thread, posting progress for each
 * 4096-byte chunk to the main looper and then completing a TaskCompletionSource.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (see FirebaseStorage): copies a local file into the bucket folder in chunks, on a
 * thread of its own. Progress and the end reach the listeners on the main thread; listeners added
 * on the main thread right after putFile miss nothing.
 */
public class UploadTask {

    private static final int CHUNK = 4096;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final TaskCompletionSource<TaskSnapshot> mResult = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> mProgressListeners = new CopyOnWriteArrayList<>();

    UploadTask(File source, File target) {
        new Thread(() -> upload(source, target), "UploadTask").start();
    }

    private void upload(File source, File target) {
        final long total = source.length();
        long done = 0;
        try {
            final File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    final TaskSnapshot snapshot = new TaskSnapshot(done, total);
                    mMainHandler.post(() -> {
                        for (OnProgressListener<? super TaskSnapshot> l : mProgressListeners) {
                            l.onProgress(snapshot);
                        }
                    });
                }
            }
            mResult.setResult(new TaskSnapshot(done, total));
        } catch (IOException e) {
            mResult.setException(e);
        }
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mResult.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        mResult.getTask().addOnFailureListener(listener);
        return this;
    }

    /**
     * Unlike Firebase's UploadTask, this one is not a Task and has no pause, resume or cancel; its
     * snapshot holds only byte counts.
     */
    public static class TaskSnapshot {
        private final long mBytesTransferred;
        private final long mTotalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            mBytesTransferred = bytesTransferred;
            mTotalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return mBytesTransferred;
        }

        public long getTotalByteCount() {
            return mTotalByteCount;
        }
    }
}

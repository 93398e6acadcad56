package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see FirebaseStorage): a path in the local bucket folder.
 */
public class StorageReference {

    private final File mBucket;
    private final String mPath;

    StorageReference(File bucket, String path) {
        mBucket = bucket;
        mPath = path;
    }

    public StorageReference child(String path) {
        final String child = path.replaceAll("^/+|/+$", "");
        return new StorageReference(mBucket, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    /**
     * The objects right under this path (none when nothing is stored there).
     */
    public Task<ListResult> listAll() {
        final List<StorageReference> items = new ArrayList<>();
        final File[] files = getFile().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    items.add(child(f.getName()));
                }
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        return getFile().isFile() && getFile().delete()
                ? Tasks.forResult(null)
                : Tasks.forException(new IOException("Object does not exist at location " + this));
    }

    /**
     * Copies the file to this path on a thread of its own; the task reports progress and the end
     * on the main thread.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(new File(uri.getPath()), getFile());
    }

    private File getFile() {
        return new File(mBucket, mPath);
    }

    @Override
    public String toString() {
        return "gs://" + mBucket.getName() + "/" + mPath;
    }
}

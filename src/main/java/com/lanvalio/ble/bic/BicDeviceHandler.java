/*
 * Posts delayed tasks on the main thread's looper and keeps a small key-value map of tags
 * alongside them.
 */
package com.lanvalio.ble.bic;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Main-thread handler for delayed tasks, with a map of tagged values.
 */
final class BicDeviceHandler extends Handler {

    private final Map<String, Object> mTags = new HashMap<>();

    BicDeviceHandler() {
        super(Looper.getMainLooper());
    }

    boolean postTaskDelayed(@NonNull Runnable task, @NonNull Object token, long delayMs) {
        // Turns the relative delay into an absolute uptime; the token lets every task posted with
        // it be removed at once through removeCallbacksAndMessages, and a false result means the
        // post failed.
        final long time = SystemClock.uptimeMillis() + delayMs;
        return postAtTime(task, token, time);
    }

    /**
     * A null value is stored as it is, so getTag returns null both for that key and for a key
     * never set.
     */
    synchronized BicDeviceHandler setTag(@NonNull String key, @Nullable Object obj) {
        mTags.put(key, obj);
        return this;
    }

    Object getTag(@NonNull String key) {
        return mTags.get(key);
    }

}

/*
 * Holds a count with its timestamp, converted from milliseconds to whole seconds by truncation, so
 * 1999 ms is stored as 1.
 */
package com.lanvalio.bic.lighter.data;

import java.util.concurrent.TimeUnit;

public final class SessionDescriptionActivity {
    private final long Timestamp;
    private final int Count;

    public SessionDescriptionActivity(long timestampMillis, int count) {
        Timestamp = TimeUnit.MILLISECONDS.toSeconds(timestampMillis);
        Count = count;
    }
}

/*
 * Writes incoming byte packets to a log file on a dedicated background thread and counts them.
 * Callers run start() first: it deletes older matching files under the settings log directory,
 * opens the new file for appending and resets the counters. update() then queues each packet as a
 * message, and the inner handler writes it on its own looper. Subclasses decide which file names
 * belong to them and what the new file is called. Dump mode also prints every byte to the log as
 * hex lines, and onDestroy() stops the background thread.
 */
package com.lanvalio.bic.lighter.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;
import com.google.common.io.ByteSink;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.Log;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("WeakerAccess")
public abstract class DataSink {
    private static final String DTAG = "DataSink";

    /**
     * Handler bound to the background thread; it owns the output sink and the packet and byte
     * counters that the getters read.
     */
    private final DataConsumer mConsumer;
    /**
     * Null until start() runs; after that, the file start() chose, even when opening its sink then
     * failed.
     */
    private File mFile = null;

    @SuppressWarnings("unused")
    public DataSink() {
        this("DataSink");
    }

    public DataSink(@Nonnull String logsPrefix) {
        super();
        // Each instance gets its own thread, named from the prefix plus "-Thread", so several
        // sinks write independently of each other.
        final HandlerThread thread = new HandlerThread(logsPrefix + "-Thread");
        // The thread has to be running before getLooper(), which waits until the looper exists; on
        // a thread that was never started it would return null.
        thread.start();
        mConsumer = new DataConsumer(thread.getLooper());
    }

    public synchronized boolean start() {
        // Read once so the filter below sees one fixed value: with dump mode on, any file whose
        // name contains "jlog" is deleted as well.
        boolean shouldClearJournals = mConsumer.hasDumpEnabled();
        File directory = new File(GenericSettingsManager.LOGDIR);
        // Walks the whole directory tree, so matching files in subdirectories are removed too; the
        // filter drops directories and null entries.
        Iterable<File> filesTree = Files.fileTraverser().depthFirstPostOrder(directory);
        FluentIterable<File> candidates = FluentIterable
                .from(filesTree)
                .filter(new Predicate<File>() {
                    @Override
                    public boolean apply(@Nullable File file) {
                        if (file == null || !file.isFile()) {
                            return false;
                        }
                        String filename = file.getName();
                        boolean filenameMatch = DataSink.this.isFileName(filename);
                        boolean jlogMatch = filename.contains("jlog");
                        return filenameMatch || (shouldClearJournals && jlogMatch);
                    }
                });
        // Natural File order compares path names, so files are deleted in path order; the result
        // of each delete() is not checked.
        Set<File> sortedCandidates = candidates.toSortedSet(Ordering.natural());
        for (File f : sortedCandidates) {
            f.delete();
        }
        String filename = getFileName();
        // With a log directory "/logs" and a file name "a.bin" this gives "/logs/a.bin"; the two
        // parts are joined with a plain slash.
        String path = String.format("%s/%s", GenericSettingsManager.LOGDIR, filename);
        mFile = new File(path);
        ByteSink sink;
        try {
            // APPEND mode: if a file with this name survived the cleanup, new packets go after its
            // existing bytes.
            sink = Files.asByteSink(mFile, FileWriteMode.APPEND);
        } catch (Throwable e) {
            // In this case the consumer keeps its previous sink and counts, while mFile already
            // points at the new path.
            return false;
        }
        // Packets still queued from an earlier run are dropped, so they cannot land in this file.
        mConsumer.removeMessages(0);
        // setSink and clearStats lock the consumer, so they wait for any packet write in progress
        // and the next packet handled starts the new file with counts at zero.
        mConsumer.setSink(sink);
        mConsumer.clearStats();
        return true;
    }

    public synchronized void onDestroy() {
        // Quitting the looper ends the thread and discards packets still queued; messages sent
        // after this are not delivered.
        mConsumer.getLooper().quit();
    }

    /**
     * Every file in the log tree for which this returns true is deleted by start().
     */
    public abstract boolean isFileName(String name);

    @Nonnull
    public abstract String getFileName();

    public File getFile() {
        return mFile;
    }

    /**
     * Applies to packets handled after the flag changes; start() also reads it to decide whether
     * "jlog" files are removed.
     */
    public synchronized DataSink enableDataDump(boolean enable) {
        mConsumer.enableDump(enable);
        return this;
    }

    /**
     * Values below 8 are raised to 8, so setDataDumpColumns(4) gives lines of 8 bytes.
     */
    public synchronized DataSink setDataDumpColumns(int columns) {
        mConsumer.setDataDumpColumns(columns);
        return this;
    }

    /**
     * The text comes from the consumer's toString(), which lists the packet and byte counters.
     */
    public synchronized void logDataStats() {
        Log.i(DTAG, "Data stats: " + mConsumer);
    }

    /**
     * Counts only packets already handled on the background thread, so it can trail packets still
     * waiting in the queue.
     */
    public long getPacketsCount() {
        return mConsumer.getPacketsCount();
    }

    public boolean hasData() {
        return getPacketsCount() > 0;
    }

    /**
     * In dump mode this grows one byte at a time as each byte is printed; otherwise it grows by
     * whole packets.
     */
    public long getDataSize() {
        return mConsumer.getDataSize();
    }

    /**
     * Queues the array with message code 0 and returns at once; the write happens later on the
     * background thread, and the result is true whether or not it succeeds. The array is held by
     * reference until written, so the caller should not change it afterwards.
     */
    public synchronized boolean update(byte[] data) {
        Message msg = mConsumer.obtainMessage(0, data);
        mConsumer.sendMessage(msg);
        return true;
    }

    /**
     * Runs on the sink's background looper; its synchronized methods share the handler's lock, so
     * changing the sink or the counters waits for a write in progress.
     */
    private static class DataConsumer extends Handler {
        private static final String DTAG = "JournalDataConsumer";

        private boolean hasDumpEnabled = false;
        /**
         * Bytes per hex line in dump mode; kept at 8 or more by setDataDumpColumns.
         */
        private int mDataDumpColumns = 16;
        private long mPacketsCount = 0;
        /**
         * Byte total; in dump mode it is also the offset of the next byte, which decides where a
         * hex line begins.
         */
        private long mDataCount = 0;
        private ByteSink mOutput = null;
        /**
         * Holds the current hex line across packets until it is full.
         */
        private final StringBuilder mDataStringBuilder = new StringBuilder();

        DataConsumer(Looper looper) {
            super(looper);
        }

        synchronized void setSink(ByteSink output) {
            mOutput = output;
        }

        synchronized void setDataDumpColumns(int columns) {
            mDataDumpColumns = Math.max(8, columns);
        }

        synchronized void enableDump(boolean enable) {
            hasDumpEnabled = enable;
        }

        boolean hasDumpEnabled() {
            return hasDumpEnabled;
        }

        synchronized void clearStats() {
            mPacketsCount = 0;
            mDataCount = 0;
        }

        long getPacketsCount() {
            return mPacketsCount;
        }

        long getDataSize() {
            return mDataCount;
        }

        @Override
        public synchronized void handleMessage(Message message) {
            // The message code is not checked; every message is treated as carrying a byte array.
            byte[] data = (byte[]) message.obj;
            try {
                // If no sink is set yet or the write throws, the packet is only logged as an error
                // and neither counter changes.
                mOutput.write(data);
                if (hasDumpEnabled) {
                    dump(data);
                } else {
                    // Without dump mode the byte count grows by the whole packet at once; dump()
                    // advances it one byte at a time instead.
                    mDataCount += data.length;
                }
                ++mPacketsCount;
            } catch (Throwable e) {
                Log.e(DTAG, "Exception while reading", e);
            }
        }

        @Override
        @Nonnull
        public String toString() {
            return MoreObjects
                    .toStringHelper("DataSinkHandler")
                    .add("packets", mPacketsCount)
                    .add("data", mDataCount)
                    .toString();
        }

        private void dump(byte[] data) {
            for (byte b : data) {
                // Example with 16 columns: the byte at offset 0x20 starts the line "000020 xx",
                // the next 15 bytes append " xx", and after the 16th the line is logged and
                // cleared. A packet that ends mid-line leaves the partial line for the next packet
                // to finish.
                boolean startLine = ((mDataCount % mDataDumpColumns) == 0);
                if (startLine) {
                    mDataStringBuilder.append(String.format("%06x %02x", mDataCount, b));
                } else {
                    mDataStringBuilder.append(String.format(" %02x", b));
                }
                ++mDataCount;
                boolean endLine = ((mDataCount % mDataDumpColumns) == 0);
                if (endLine) {
                    Log.i(DTAG, mDataStringBuilder.toString());
                    mDataStringBuilder.setLength(0);
                }
            }
        }
    }
}

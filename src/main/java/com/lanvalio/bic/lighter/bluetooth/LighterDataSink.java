/*
 * Names and sizes the raw file that one lighter download is written to, on top of DataSink's
 * storage. The constructor normalizes the address, start fixes the file name and the expected
 * size, and getProgress compares DataSink's data size with that expected size.
 */
package com.lanvalio.bic.lighter.bluetooth;

import com.lanvalio.bic.lighter.data.DataSink;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LighterDataSink extends DataSink {
    private static final String DTAG = "LighterDataSink";

    private static final DateTimeFormatter JOURNAL_DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
    private static final String JOURNAL_FILENAME_MIDDLE = "lighterapp";
    private static final String JOURNAL_FILENAME_FMT = "%s_%s_%s_unknown_%s.raw";

    private String mFileName;
    private final String mDataType;
    private DateTime mStartTime;
    private int mSamplesCount;
    private int mMetaDataSize;
    private final String mAddress;

    public LighterDataSink(@Nonnull final String address) {
        this(address, "sen");
    }

    public LighterDataSink(@Nonnull final String address, final String dataType) {
        super(DTAG);
        mFileName = null;
        mStartTime = new DateTime(0);
        mSamplesCount = 0;
        mMetaDataSize = 0;

        // Colons are removed and the result lower-cased, so AA:BB:CC:DD:EE:FF becomes aabbccddeeff
        // for use in file names and matching.
        mAddress = address.replace(":", "").toLowerCase();
        mDataType = dataType;
    }

    //region BUILDER
    public boolean start(final long startTime, final int samplesCount, final int metaDataSize) {
        mStartTime = new DateTime(startTime);
        mSamplesCount = samplesCount;
        mMetaDataSize = metaDataSize;
        // mFileName stays null until this runs. The name has the form
        // <time>_lighterapp_<address>_unknown_<type>.raw, with the time printed as yyyyMMdd_HHmmss
        // from startTime.
        mFileName = formatFileName(mAddress, startTime);
        return super.start();
    }
    //endregion

    //region GETTER/SETTER
    public DateTime getStartTime() {
        return mStartTime;
    }

    public int getSamplesCount() {
        return mSamplesCount;
    }

    float getProgress() {
        final float dataSize = getDataSize();
        // For example, 1000 samples and a 205-byte header give 1205, and a data size of 603 then
        // yields 0.5. With no samples and no header, the zero check returns 0 instead of dividing
        // by zero.
        final float totalSize = mSamplesCount + mMetaDataSize;
        if (totalSize == 0) return 0;
        return dataSize / totalSize;
    }

    @Override
    @Nonnull
    public String getFileName() {
        return mFileName;
    }

    @Override
    public boolean isFileName(final String filename) {
        // Matches any file for this address, regardless of its start time or data type.
        return (filename != null) && !filename.isEmpty() && filename.contains(JOURNAL_FILENAME_MIDDLE) && filename.contains(mAddress);
    }
    //endregion

    private String formatFileName(final String address, final long startTime) {
        return String.format(JOURNAL_FILENAME_FMT, JOURNAL_DATE_FORMAT.print(startTime),
                JOURNAL_FILENAME_MIDDLE, address, mDataType);
    }
}

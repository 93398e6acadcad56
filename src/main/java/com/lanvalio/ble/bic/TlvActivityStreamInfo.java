package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joda.time.DateTime;

/**
 * TLV activity stream information management.
 */
/*package*/ class TlvActivityStreamInfo extends TlvCore {

    private static final String DTAG = "TlvActivityStreamInfo";

    /** Raw activity stream TLV "start" size */
    private static final int RAW_INFO_SIZE = 7;

    /** Raw activity stream TLV "status" size */
    private static final int RAW_STATUS_SIZE = 14;

    /** Is this TLV valid ? */
    private final boolean isValid;

    /** activity start sample "date" time */
    private final DateTime startTime;

    /** Number of activity samples */
    private final int activityCount;

    /** toString output data */
    private final String mToStringHelper;

    /** Initialize activity stream "start" or "status" TLV from raw data array */
    TlvActivityStreamInfo(byte[] rawData) {
        super(rawData);
        // "Start" layout, 7 bytes: command, timestamp type, length 4, then a 4-byte little-endian
        // timestamp in seconds.
        if (rawData != null && rawData.length == RAW_INFO_SIZE
                            && rawData[1] == TLV_TYPE_TIMESTAMP
                            && rawData[2] == 4) {
            // "start" TLV: timestamp only
            this.isValid = true;
            // The 1000L factor makes the seconds-to-milliseconds product a long. For example,
            // 1,500,000,000 s gives 1,500,000,000,000 ms with no int overflow.
            this.startTime =
                    new DateTime(ByteBuffer.wrap(rawData, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
                                         * 1000L);
            this.activityCount = 0;
            this.mToStringHelper = MoreObjects.toStringHelper(this).add("start", this.startTime)
                    .toString();
        } else if (rawData != null && rawData.length == RAW_STATUS_SIZE
                            && rawData[2] == TLV_TYPE_TIMESTAMP
                            && rawData[3] == 4
                            && rawData[8] == TLV_TYPE_ACTIVITY_COUNT
                            && rawData[9] == 4) {
            // "status" TLV: timestamp and activity count
            this.isValid = true;
            // "Status" layout, 14 bytes: command, status byte, timestamp item at offset 2 with its
            // value at 4, count item at offset 8 with its value at 10.
            this.startTime =
                    new DateTime(ByteBuffer.wrap(rawData, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
                                         * 1000L);
            this.activityCount =
                    ByteBuffer.wrap(rawData, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // getStatusName() reads byte 1 as the command status through TlvCore.
            this.mToStringHelper = MoreObjects.toStringHelper(this).add("start", this.startTime)
                    .add("count", this.activityCount).add("status", this.getStatusName()).toString();
        } else {
            // Any other input, null included, keeps epoch 0 and a count of 0, so hasActivity() is
            // false and getStartTime() is 0.
            this.isValid = false;
            this.startTime = new DateTime(0L);
            this.activityCount = 0;
            this.mToStringHelper =
                    MoreObjects.toStringHelper(this).add("data", super.toString()).toString();
        }
    }

    /**
     * Is item valid ?
     * @return the result
     */
    /*package*/ boolean isValid() {
        return this.isValid;
    }

    /**
     * Get activity count (recording or available one).
     * @return the count
     */
    /*package*/ int getActivityCount() {
        return this.activityCount;
    }

    /**
     * Does info has activity ?
     * @return the result
     */
    /*package*/ boolean hasActivity() {
        return this.activityCount > 0;
    }

    /**
     * Get activity "start" time.
     * @return the timestamp in milliseconds
     */
    /*package*/ long getStartTime() {
        return this.startTime.getMillis();
    }

    @Override
    public String toString() {
        return this.mToStringHelper;
    }
}

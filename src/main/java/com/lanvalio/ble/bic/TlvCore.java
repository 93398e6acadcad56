package com.lanvalio.ble.bic;

import com.google.common.collect.ImmutableBiMap;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * BIC device TLV core management.<br>
 * Base class for parsing and handling few data coming from BLE BIC device.
 *
 * TLV = "Type-Length-Value"
 * <ul>
 * <li>Type: First byte.</li>
 * <ul>
 * <li>Top 2 bits: Packet type.</li>
 * <li>Lower 6 bits: Command type.</li>
 * </ul>
 * <li>Then succeeds a "variable" number of TLV items.</li>
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
class TlvCore {

    /**
     * TLV command keys (lower 6 bits of the first byte).
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TLVCmdOp {}
    /**
     * Command keys are compared with data[0] & 0x3f, so each must fit in 6 bits (0 to 63).
     */
    static final int CMD_NONE            = 0;
    static final int CMD_TIME_SET        = 37;
    static final int CMD_ACTIVITY_STREAM = 24;
    static final int CMD_BLINK_LED       = 38;

    /** Command status values */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @interface TLVStatus {}
    static final int TLV_STATUS_OK                    = 0;
    static final int TLV_STATUS_BAD_PARAM             = 1;
    static final int TLV_STATUS_CMD_UNKNOWN           = 2;
    static final int TLV_STATUS_CMD_NOP               = 3;

    static final int TLV_STATUS_CMD_ONGOING           = 4;
    static final int TLV_STATUS_CMD_BUSY              = 5;
    static final int TLV_STATUS_CMD_UNAUTHORIZED      = 6;

    static final int TLV_STATUS_CMD_ERROR_UNKNOWN     = 255;


    /** Item types in a Length-Value */
    @Retention(RetentionPolicy.SOURCE)
    @interface TLVType {}
    static final int TLV_TYPE_ACTIVITY_COUNT                = 20;

    static final int TLV_TYPE_TIMESTAMP                     = 7;
    static final int TLV_TYPE_DURATION                      = 32;

    static final int TLV_TYPE_LED_MASK                      = 30;
    static final int TLV_TYPE_LED_BLINK_PATTERN             = 31;


    /** Mapping between Command key and human readable name */
    private static final ImmutableBiMap<Integer,String> mCmdMap = ImmutableBiMap.<Integer, String>builder()
            .put(CMD_NONE, "CMD_NONE")
            .put(CMD_TIME_SET, "CMD_TIME_SET")
            .put(CMD_BLINK_LED, "CMD_BLINK_LED")
            .put(CMD_ACTIVITY_STREAM, "CMD_ACTIVITY_STREAM")
            .build();

    /** Mapping between Command status key and human readable name: {@link TLVStatus} */
    private static final ImmutableBiMap<Integer,String> mCmdStatusMap =
            ImmutableBiMap.<Integer, String>builder()
                .put(TLV_STATUS_OK, "STATUS_OK")
                .put(TLV_STATUS_BAD_PARAM, "STATUS_BAD_PARAM")
                .put(TLV_STATUS_CMD_UNKNOWN, "STATUS_CMD_UNKNOWN")
                .put(TLV_STATUS_CMD_NOP, "STATUS_CMD_NOP")

                .put(TLV_STATUS_CMD_ONGOING, "TLV_STATUS_CMD_ONGOING")
                .put(TLV_STATUS_CMD_BUSY, "TLV_STATUS_CMD_BUSY")
                .put(TLV_STATUS_CMD_UNAUTHORIZED, "TLV_STATUS_CMD_UNAUTHORIZED")

                .put(TLV_STATUS_CMD_ERROR_UNKNOWN, "STATUS_CMD_ERROR_UNKNOWN")
                .build();

    /** Raw data as represented in TLV structure, encoded as byte[] */
    private final byte[] mData;

    /** toString output data */
    private final String mToStringData;

    /*package*/
    TlvCore(byte[] data) {
        // The array is kept as given, not copied. getData() returns this same instance, while the
        // hex string below is fixed at construction.
        mData = data;
        // Initialize string helpers for debugging purpose
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Null or empty data prints as "[]". Otherwise deleteCharAt drops the trailing space, e.g.
        // {0x18, 0x00} becomes "[18 00]".
        if (data != null && data.length > 0) {
            for (byte aData : data) {
                sb.append(String.format("%02X ", aData));
            }
            sb.deleteCharAt(sb.length()-1);
        }
        sb.append("]");
        mToStringData = sb.toString();
    }

    /**
     * Get command.
     * @return one of the {@link TLVCmdOp} values
     */
    /*package*/
    int getCmd() {
        if (mData == null || mData.length == 0) {
            return CMD_NONE;
        }
        // lower 6 bits: command type
        return mData[0] & 0x3f;
    }

    /**
     * Test for command unknown status.
     * @return the result
     */
    /*package*/
    boolean isCmdUnknownStatus() {
        // Unlike isCmdStatus(), this does not require the command to be a known one.
        return mData != null && mData.length >= 2 && mData[1] == TLV_STATUS_CMD_UNKNOWN;
    }

    /**
     * Test for "OK" status of command.
     * @return the result
     */
    /*package*/
    boolean isCmdStatusOK() {
        // isCmdStatus() first guarantees at least two bytes before mData[1] is read.
        return isCmdStatus() && mData[1] == TLV_STATUS_OK;
    }

    /**
     * Test for command "denied" status.
     * @return the result
     */
    /*package*/
    boolean isCmdStatusDenied() {
        return isCmdStatus() && mData[1] == TLV_STATUS_CMD_UNAUTHORIZED;
    }

    private boolean isCmdStatus() {
        if (mData == null || mData.length < 2) {
            return false;
        }
        // lower 6 bits: command type
        final int key = mData[0] & 0x3f;
        final byte status = mData[1];
        // True only when both the 6-bit command and byte 1 are known keys. A data packet whose
        // second byte happens to equal a status value also passes.
        return mCmdMap.containsKey(key) && mCmdStatusMap.containsKey(status & 0xff);
    }

    /**
     * Get the status name.
     * @return the status name
     */
    /*package*/
    String getStatusName() {
        // -1 is not a status key, so any packet failing isCmdStatus() yields "STATUS_UNKNOWN".
        return mCmdStatusMap.getOrDefault(isCmdStatus() ? mData[1] & 0xff : -1, "STATUS_UNKNOWN");
    }

    /**
     * Is there next TLV segment (when message is fragmented)?
     *
     * The top 2 bits of the first byte signal fragmentation.
     *
     * @return the result
     */
    /*package*/
    boolean hasNext() {
        final int key;
        if (mData == null || mData.length == 0) {
            key = CMD_NONE;
        } else {
            // lower 6 bits: command type
            key = mData[0] & 0x3f;
        }
        // Retrieve fragment type from packet
        final int dataType;
        if (mData == null || mData.length == 0) {
            dataType = 0;
        } else {
            // top 2 bits: fragment type
            dataType = mData[0] & 0xc0;
        }
        // Top bits 0xC0 or 0x40 end the sequence, and CMD_NONE never has a next segment. Example:
        // first byte 0xD8 is command 24 with top bits 0xC0, so there is no next segment, while
        // 0x18 or 0x98 report one.
        return key != CMD_NONE && dataType != 0xc0 && dataType != 0x40;
    }

    /**
     * Get data.
     * @return the raw data
     */
    /*package*/
    byte[] getData() {
        return mData;
    }

    /**
     * Get command name.
     * @return the name
     */
    /*package*/
    String getCmdName() {
        final int key;
        if (mData == null || mData.length == 0) {
            key = CMD_NONE;
        } else {
            // lower 6 bits: command type
            key = mData[0] & 0x3f;
        }
        return mCmdMap.getOrDefault(key, "CMD_UNKNOWN");
    }


    /**
     * Factory to parse TLV raw data array an return the right specific implementation.
     * @param data the raw data array
     * @return new {@link TlvCore} item
     */
    /*package*/
    static TlvCore parse(byte[] data) {
        // Null or empty input still yields an object, and its getCmd() is CMD_NONE.
        if (data == null || data.length == 0) {
            return new TlvCore(data);
        }
        // lower 6 bits: command type
        final int key = data[0] & 0x3f;
        // Only the 6-bit command picks the subclass, and fragment bits are ignored. Unknown
        // commands fall back to a plain TlvCore.
        switch (key) {
            case CMD_TIME_SET:
                return new TlvTime(data);
            case CMD_ACTIVITY_STREAM:
                return new TlvActivityStreamInfo(data);
            case CMD_BLINK_LED:
                return new TlvLedBlink(data);
            default:
                // noop
        }
        return new TlvCore(data);
    }

    /**
     * Get item toString() data.
     * @return the data string
     */
    /*package*/ String getToStringData() {
        return mToStringData;
    }

    @Override
    public String toString() {
        return mToStringData;
    }
}

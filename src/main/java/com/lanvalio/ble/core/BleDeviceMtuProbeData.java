package com.lanvalio.ble.core;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableBiMap;
import com.lanvalio.appkit.core.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Data management for device "MTU probe" test.
 * <p/>
 * The main goal is to keep track of raw data sent/received from/to remote BLE device.
 */
/*package*/
class BleDeviceMtuProbeData {

    /** Tag for debugging purpose */
    private static final String DTAG = "BleDeviceMtuProbeData";

    /**
     * Status OK
     */
    private static final int TLV_STATUS_OK = 0x0000;
    /**
     * Sha1 hash size in bytes
     */
    private static final int HASH_SIZE = 20; /*[bytes]*/
    /**
     * Bad parameter
     */
    private static final int TLV_STATUS_BAD_PARAM = 0x0001;
    /**
     * Unknown command
     */
    private static final int TLV_STATUS_CMD_UNKNOWN = 0x0002;

    /**
     * No operation command
     */
    private static final int TLV_STATUS_CMD_NOP = 0x0003;

    /**
     * Command error: Unknown
     */
    private static final int TLV_STATUS_CMD_ERROR_UNKNOWN = 0x00FF;

    /**
     * Mapping between Command status key and human readable name.
     */
    private static final ImmutableBiMap<Integer, String> mCmdStatusMap =
            ImmutableBiMap.<Integer, String>builder()
                    .put(TLV_STATUS_OK, "STATUS_OK")
                    .put(TLV_STATUS_BAD_PARAM, "STATUS_BAD_PARAM")
                    .put(TLV_STATUS_CMD_UNKNOWN, "STATUS_CMD_UNKNOWN")
                    .put(TLV_STATUS_CMD_NOP, "STATUS_CMD_NOP")
                    .put(TLV_STATUS_CMD_ERROR_UNKNOWN, "STATUS_CMD_ERROR_UNKNOWN")
                    .build();
    /**
     * Is this entity valid ?
     */
    private final boolean isValid;
    /**
     * Raw data as represented in TLV structure, encoded as byte[]
     */
    private final byte[] mData;
    /**
     * toString output data
     */
    private final String mToStringHelper;

    /**
     * Complete init.
     * @param cmd     expected command
     * @param version expected manifest version
     * @param rawData the raw data
     */
    /*package*/
    BleDeviceMtuProbeData(int cmd, int version, /*@NonNull*/ byte[] rawData) {
        // Initialize variables
        mData = rawData;
        // getCmd() tolerates null, so the key can be logged before the checks below.
        final int key = getCmd(rawData);

        // Initialize string helper for debugging purpose
        if (rawData == null || rawData.length < 5 || cmd != key) {
            // Rejects null input, anything shorter than 5 bytes, or a 6-bit command other than the
            // expected one.
            mToStringHelper = MoreObjects.toStringHelper(this)
                    .add("cmd", key)
                    .add("ok", false)
                    .add("size", (rawData != null) ? rawData.length : 0)
                    .add("data", toStringData(rawData))
                    .toString();
            isValid = false;
            return;
        }
        // When byte 1 is a status (see isCmdStatus), one extra header byte is assumed. The version
        // byte then moves to index 2 and the 2-byte length to indexes 3 and 4.
        final boolean isCmdStatus = isCmdStatus(cmd, rawData);
        final int versionIndex = (isCmdStatus) ? 2 : 1;
        // The mask keeps values above 127 positive so they can equal version.
        final int receivedVersion = rawData[versionIndex] & 0xff;       // don't remove & 0xff...
        final short writtenLength = ByteBuffer
                .wrap(rawData, versionIndex + 1, 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort();
        // writtenLength must count exactly the bytes after the length field, and at least 21 of
        // them, so one payload byte follows the 20-byte hash. Example without a status byte: a
        // 63-byte packet needs writtenLength 59, i.e. a 20-byte hash plus 39 payload bytes.
        if (receivedVersion != version || writtenLength != rawData.length - 3 - versionIndex
                ||  writtenLength < HASH_SIZE + 1) {
            mToStringHelper = MoreObjects.toStringHelper(this)
                    .add("cmd", key)
                    .add("ok", false)
                    .add("size", rawData.length)
                    .add("data", toStringData(rawData))
                    .toString();
            isValid = false;
            return;
        }

        // Initialize variables
        final ByteBuffer bb = ByteBuffer
                .wrap(rawData, 3 + versionIndex, writtenLength)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The buffer starts right after the length field, so the hash comes first and the
        // remainder is the payload.
        final byte[] hash    = new byte[HASH_SIZE];
        final byte[] payload = new byte[writtenLength - HASH_SIZE];
        bb.get(hash, 0, HASH_SIZE);
        bb.get(payload, 0, payload.length);
        final StringBuilder sbHash = new StringBuilder();
        sbHash.append("[");
        for (int i = 0, n = hash.length; i < n; i++) {
            sbHash.append(String.format("%02x", hash[i]));
        }
        sbHash.append("]");
        final StringBuilder sbPayload = new StringBuilder();
        sbPayload.append("[");
        for (int i = 0, n = payload.length; i < n; i++) {
            sbPayload.append(String.format("%02x", payload[i]));
        }
        sbPayload.append("]");

        // Check the payload hash
        MessageDigest digest = null;
        // If SHA-1 cannot be obtained, digest stays null and the packet is marked invalid instead
        // of throwing.
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (Throwable ignored) {
        }
        final boolean isHashOK =
                digest != null && Arrays.equals(digest.digest(payload), hash);
        // Valid only when the SHA-1 of the payload equals the received hash.
        isValid = isHashOK;
        mToStringHelper = MoreObjects.toStringHelper(this)
                .add("cmd", key)
                .add("ok", isHashOK)
                .add("size", rawData.length)
                .add("hash", sbHash.toString())
                .add("random", sbPayload.toString())
                .toString();
    }

    /**
     * Is item valid ?
     * @return the result
     */
    /*package*/
    boolean isValid() {
        return isValid;
    }


    /**
     * Get payload as binary data unit.
     * @return the data or null
     */
    /*package*/
    /*@Nullable*/
    byte[] getPayload() {
        // Returns the whole raw packet, headers and hash included, as the same array passed in.
        return mData;
    }

    /**
     * Get payload length as binary data unit.
     * @return the size of 0 if null
     */
    /*package*/
    int getSize() {
        if (mData == null) {
            return 0;
        }
        return mData.length;
    }

    /**
     * Generate data ready to send to the device.
     * <p/>
     * Data is generated from platform secure random source :
     * {@linkplain SecureRandom#generateSeed(int)}.
     * @param cmd     command key you are waiting response for
     * @param version manifest version
     * @param size    overall requested size (-1 for final outgoing data)
     * @return a filled data object or null for any problem
     */
    /*package*/
    static BleDeviceMtuProbeData generate(int cmd, int version, int size) {
        // Initialize template
        final int len = size - 5 - HASH_SIZE;
        // size covers 5 header bytes and the 20-byte hash, so any size up to 25 leaves no payload
        // and returns null.
        if (len <= 0) {
            Log.e(DTAG, "Request to generate invalid data size: " + size);
            return null;
        }

        // Generate the payload (random data)
        final SecureRandom sr = new SecureRandom();
        // Fills the payload with len random bytes from the platform seed source.
        final byte[] payload = sr.generateSeed(len);

        // Compute the associated sha1
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (Throwable t) {
            Log.e(DTAG, "Exception while trying to generate digest", t);
            return null;
        }
        final byte[] hash = md.digest(payload);


        // Format the message to send
        final ByteBuffer bb =
                ByteBuffer.allocate(size - 1)
                        .order(ByteOrder.LITTLE_ENDIAN);
        // Example size 64: len is 39, and the 63-byte buffer holds command, version, 2-byte length
        // 59, 20-byte hash and 39 payload bytes. Setting both top bits marks the packet as the
        // last segment in TlvCore.hasNext() terms.
        bb.put((byte) (cmd | 0xc0)); // Add fragmentation bits
        bb.put((byte)(version));  // Add manifest version
        bb.putShort((short) (HASH_SIZE + len)); // Add remaining bytes to send
        bb.put(hash); // Add the hash sha1
        bb.put(payload); // Add the payload

        // Parsed back through the constructor with version as the expected version byte, so
        // isValid() applies the same header and hash checks as for received data.
        return new BleDeviceMtuProbeData(cmd, version, bb.array());
    }

    /**
     * Test for any command data.
     * @return the result
     */
    /*package*/
    static boolean isCmd(int cmd, /*@Nullable*/ byte[] rawData) {
        if (rawData == null || rawData.length <= 0) {
            return false;
        }

        // lower 6 bits: command type
        final int key = rawData[0] & 0x3f;
        // Only the lower 6 bits count, so fragment bits never affect the match.
        return key == cmd;
    }

    /**
     * Get command from raw data.
     * @param data the raw data
     * @return raw command key
     */
    /*package*/
    static int getCmd(/*@Nullable*/ byte[] data) {
        if (data == null || data.length <= 0) {
            return 0;
        }
        // lower 6 bits: command type
        return data[0] & 0x3f;
    }

    /**
     * Test for command status
     * @param cmd    expected command
     * @param rawData the raw data
     * @return the result
     */
    private boolean isCmdStatus(int cmd, byte[] rawData) {
        if (rawData == null || rawData.length < 2) {
            return false;
        }
        // lower 6 bits: command type
        final int key = rawData[0] & 0x3f;
        final byte status = rawData[1];
        // Byte 1 counts as a status only when found in the status map and the 2-byte length after
        // the version byte counts the rest of the packet, so an outgoing packet whose version
        // equals a status value keeps its own layout.
        return key == cmd && mCmdStatusMap.containsKey(status & 0xff) && rawData.length >= 5
                && ByteBuffer.wrap(rawData, 3, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() == rawData.length - 5;
    }

    /**
     * Human readable output for raw data.
     * @param data the incoming raw data
     * @return the readable output
     */
    private static String toStringData(/*@Nullable*/ byte[] data) {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (data != null && data.length > 0) {
            for (byte aData : data) {
                sb.append(String.format("%02X ", aData));
            }
            // Drops the trailing space; null or empty data stays "[]".
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toString() {
        return mToStringHelper;
    }
}

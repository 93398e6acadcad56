package com.lanvalio.ble.upuzz;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A firmware update file (".pup"), as served at the update URL. Numbers are little-endian and
 * unsigned:
 * <pre>
 * offset  size  field
 * 0       4     magic "PUP1"
 * 4       4     build number of the firmware
 * 8       1     n, length of the version string
 * 9       n     version string, US-ASCII (e.g. "lighter-2.1.0")
 * 9+n     4     L, length of the image
 * 13+n    4     CRC-32 of the image
 * 17+n    L     the image, the bytes sent to the device
 * </pre>
 * Nothing follows the image.
 */
final class UpdateFile {

    private static final byte[] MAGIC = "PUP1".getBytes(StandardCharsets.US_ASCII);

    private final long mBuild;
    private final String mVersion;
    private final long mCrc;
    private final byte[] mImage;

    private UpdateFile(long build, String version, long crc, byte[] image) {
        mBuild = build;
        mVersion = version;
        mCrc = crc;
        mImage = image;
    }

    /**
     * Reads a whole file; any fault of the layout above, or an image not matching its CRC, throws.
     */
    static UpdateFile parse(byte[] data) throws IOException {
        final ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            final byte[] magic = new byte[MAGIC.length];
            bb.get(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Not an update file");
            }
            final long build = bb.getInt() & 0xffffffffL;
            final byte[] version = new byte[bb.get() & 0xff];
            bb.get(version);
            final long length = bb.getInt() & 0xffffffffL;
            final long crc = bb.getInt() & 0xffffffffL;
            if (length != bb.remaining()) {
                throw new IOException("Image length " + length + " but " + bb.remaining() + " bytes follow");
            }
            final byte[] image = new byte[(int) length];
            bb.get(image);
            if (crc(image) != crc) {
                throw new IOException("Image CRC mismatch");
            }
            return new UpdateFile(build, new String(version, StandardCharsets.US_ASCII), crc, image);
        } catch (BufferUnderflowException e) {
            throw new IOException("Truncated update file", e);
        }
    }

    static long crc(byte[] data) {
        final CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    long getBuild() {
        return mBuild;
    }

    String getVersion() {
        return mVersion;
    }

    long getCrc() {
        return mCrc;
    }

    byte[] getImage() {
        return mImage;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("version", mVersion)
                .add("build", mBuild)
                .add("size", mImage.length)
                .toString();
    }
}

/*
 * Builds update files in memory and checks that UpdateFile.parse reads the version, an unsigned
 * build and the image, and refuses a wrong magic, a wrong CRC, a file one byte short or long, and
 * a 6-byte header fragment.
 */
package com.lanvalio.ble.upuzz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reading the update file (".pup") layout that UpdateFile documents.
 */
public class UpdateFileTest {

    /**
     * Layout, little-endian: "PUP1", 4-byte build, 1-byte version length, version, 4-byte image
     * length, 4-byte CRC, image. The fixed fields make 17 bytes, so "v-1.0" with 3 image bytes
     * gives 25.
     */
    static byte[] pup(String version, long build, byte[] image) {
        final byte[] v = version.getBytes(StandardCharsets.US_ASCII);
        // The (int) casts keep the low 32 bits, so 0xF0000001 is written as a negative int.
        return ByteBuffer.allocate(17 + v.length + image.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("PUP1".getBytes(StandardCharsets.US_ASCII)).putInt((int) build)
                .put((byte) v.length).put(v).putInt(image.length).putInt((int) UpdateFile.crc(image))
                .put(image).array();
    }

    @Test
    public void readsVersionBuildAndImage() throws IOException {
        final byte[] image = {1, 2, 3, 4, 5};
        // A build above 2^31 stays positive: the field is unsigned.
        final UpdateFile file = UpdateFile.parse(pup("lighter-2.1.0", 0xF0000001L, image));
        assertEquals("lighter-2.1.0", file.getVersion());
        assertEquals(0xF0000001L, file.getBuild());
        assertArrayEquals(image, file.getImage());
    }

    @Test
    public void refusesBadMagicCrcAndLength() {
        final byte[] good = pup("v-1.0", 7, new byte[]{9, 8, 7});
        final byte[] magic = good.clone();
        magic[0] = 'X';
        final byte[] crc = good.clone();
        // Flipping the last image byte's low bit leaves the length intact but breaks the CRC.
        crc[crc.length - 1] ^= 1;
        for (byte[] bad : Arrays.asList(magic, crc, Arrays.copyOf(good, good.length - 1),
                Arrays.copyOf(good, good.length + 1), Arrays.copyOf(good, 6))) {
            try {
                UpdateFile.parse(bad);
                fail("parsed a bad file");
            } catch (IOException expected) {
                // refused
            }
        }
    }
}

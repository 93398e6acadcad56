package com.lanvalio.bic.lighter.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nullable;

public final class Util {

    // Layout: one type byte, a little-endian int holding the total length, then the value bytes.
    public static byte[] buildTlv(int param, @Nullable byte[] value) {
        // The length counts the 5-byte header, e.g. a 3-byte value gives 8. A null value gives a
        // 5-byte header only.
        int lenght = (value != null ? value.length : 0) + 5;
        ByteBuffer buffer = ByteBuffer.allocate(lenght).order(ByteOrder.LITTLE_ENDIAN);
        // Only the low byte of param is kept, e.g. 0x1FF is stored as 0xFF.
        buffer.put((byte) param);
        buffer.putInt(lenght);
        if (value != null) {
            buffer.put(value);
        }
        return buffer.array();
    }
}

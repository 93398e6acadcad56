/*
 * Decodes an LED-blink message into LedBlinkParams: the constructor walks the type-length-value
 * items after the command byte, passing known ones to a builder, and getParams returns the result
 * built once. The raw bytes stay in TlvCore for command and status queries.
 */
package com.lanvalio.ble.bic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility class for represent led blink Parameters.
 */
final class TlvLedBlink extends TlvCore {

    /** Led blink parameters. */
    private final LedBlinkParams params;

    TlvLedBlink(byte[] rawData) {
        super(rawData);
        final LedBlinkParams.Builder builder = LedBlinkParams.builder().reset();
        // Shorter input yields the builder's reset parameters; four bytes fit the command plus one
        // key, length and value byte.
        final boolean isRawValid = rawData != null && rawData.length >= 4;
        if (isRawValid) {
            int i = 1; // skip TLV command (idx='0')
            do {
                int tlvKey = rawData[i] & 0xff;         // don't remove the "&ff"
                // The mask keeps lengths above 127 positive, so the step below never moves
                // backwards.
                int tlvLength = rawData[i + 1] & 0xff;
                switch (tlvKey) {
                    case TlvCore.TLV_TYPE_LED_MASK: {
                        if (i + 2 >= rawData.length) {
                            break;
                        }
                        // Bits 0, 1 and 2 select red, green and blue; for example 0x05 enables red
                        // and blue.
                        builder.withRed((rawData[i + 2] & (1)) != 0)
                                .withGreen((rawData[i + 2] & (1 << 1)) != 0)
                                .withBlue((rawData[i + 2] & (1 << 2)) != 0);
                        break;
                    }
                    case TlvCore.TLV_TYPE_LED_BLINK_PATTERN: {
                        if (i + 2 >= rawData.length) {
                            break;
                        }
                        builder.withBlink(rawData[i + 2] & 0xff);
                        break;
                    }
                    case TlvCore.TLV_TYPE_DURATION: {
                        // The 32-bit little-endian duration needs six bytes from i: key, length
                        // and four value bytes.
                        if (i + 2 + 4 > rawData.length) {
                            break;
                        }
                        final int duration = ByteBuffer
                                .wrap(rawData, i + 2, 4)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .getInt();
                        builder.withDuration(duration);
                        break;
                    }
                    default:
                        // noop
                }
                // Unknown types are skipped by their declared length; the loop stops once no key
                // and length byte pair remains.
                i += tlvLength + 2;
            } while (i + 1 < rawData.length);
        }
        this.params = builder.build();
    }

    /**
     * Get the parameters.
     * @return the parameters
     */
    LedBlinkParams getParams() {
        return this.params;
    }
}

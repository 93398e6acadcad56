/*
 * Immutable LED blink request, made through Builder and turned by toCmdData into the command
 * buffer that BicDeviceOps writes to the command characteristic. BicDeviceOps also calls
 * haveBlinkPattern, isNotInfinite and getDurationMillis on the acknowledged value to decide when
 * to report blink start and end. A fresh Builder gives all three LEDs, default blinking and 10
 * seconds.
 */
package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LedBlinkParams {
    /**
     * These values are written as the raw byte of the pattern TLV; toStringPattern maps them to
     * names for logging.
     */
    private final static int BLINK_PATTERN_OFF = 0;
    private final static int BLINK_PATTERN_ON = 1;
    private final static int BLINK_PATTERN_DEFAULT = 2;
    private final static int BLINK_PATTERN_SLOW = 3;
    private final static int BLINK_PATTERN_FAST = 4;
    /**
     * Has no members or retention; it only marks which ints hold a pattern value.
     */
    @interface BlinkPattern {}

    private final boolean red;
    private final boolean green;
    private final boolean blue;
    @BlinkPattern
    private final int pattern;
    private final int durationSeconds;

    private LedBlinkParams(boolean red, boolean green, boolean blue,
                   @BlinkPattern int pattern, int durationSeconds) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.pattern = pattern;
        this.durationSeconds = durationSeconds;
    }

    /**
     * A duration of zero or less means the blink has no end, so no end task is scheduled.
     */
    boolean isNotInfinite() {
        return durationSeconds > 0;
    }

    /**
     * The long multiply avoids int overflow: 3,000,000 s gives 3,000,000,000 ms, above the int
     * maximum.
     */
    long getDurationMillis() {
        return durationSeconds * 1000L;
    }

    private boolean haveLed() {
        return red || green || blue;
    }

    /**
     * False when every LED is off or the pattern is OFF; BicDeviceOps then reports the blink ended
     * at once.
     */
    boolean haveBlinkPattern() {
        return haveLed() && pattern != BLINK_PATTERN_OFF;
    }

    /**
     * Size is 1 command byte, 3 for the mask TLV, 3 for the pattern TLV if any LED is on, and 6
     * for the duration TLV if a pattern applies. Defaults give 13 bytes; all LEDs off gives 4. Red
     * plus blue gives mask 1 | 4 = 5.
     */
    ByteBuffer toCmdData() {
        ByteBuffer buffer = ByteBuffer.allocate(1 + 3 + (haveLed() ? 3 : 0) + (haveBlinkPattern() ? 6 : 0))
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0xE6);

        // LED enable bit mask: blue = 4, green = 2, red = 1
        int enable = 0;
        if (blue) enable |= 4;
        if (green) enable |= 2;
        if (red) enable |= 1;
        buffer.put((byte) TlvCore.TLV_TYPE_LED_MASK).put((byte) 1).put((byte) enable);
        if (haveLed()) {
            buffer.put((byte) TlvCore.TLV_TYPE_LED_BLINK_PATTERN).put((byte) 1).put((byte) pattern);
        }
        if (haveBlinkPattern()) {
            buffer.put((byte) TlvCore.TLV_TYPE_DURATION).put((byte) 4).putInt(durationSeconds);
        }
        // The buffer is returned with its position at the end, not flipped.
        return buffer;
    }

    public static Builder builder() { return new Builder(); }

    private String toStringPattern() {
        switch (pattern) {
            case BLINK_PATTERN_OFF: return "off";
            case BLINK_PATTERN_ON: return "on";
            case BLINK_PATTERN_DEFAULT: return "blink";
            case BLINK_PATTERN_SLOW: return "slow";
            case BLINK_PATTERN_FAST: return "fast";
            default: return "unknown";
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("BlinkParams")
                .add("red", red)
                .add("green", green)
                .add("blue", blue)
                .add("pattern", toStringPattern())
                .add("duration", durationSeconds)
                .toString();
    }

    public static class Builder {
        /**
         * Defaults are all LEDs on, default blinking, and a 10 second duration.
         */
        private boolean mHaveRed = true;
        private boolean mHaveGreen = true;
        private boolean mHaveBlue = true;
        @BlinkPattern
        private int mPattern = BLINK_PATTERN_DEFAULT;
        private int mDurationSeconds = 10;

        private Builder() { }

        /**
         * After reset and build, the command is 4 bytes with an LED mask of 0.
         */
        Builder reset() {
            mHaveRed = false;
            mHaveGreen = false;
            mHaveBlue = false;
            mPattern = BLINK_PATTERN_OFF;
            mDurationSeconds = 0;
            return this;
        }

        public Builder withRed(boolean have) {
            mHaveRed = have;
            return this;
        }

        public Builder withGreen(boolean have) {
            mHaveGreen = have;
            return this;
        }

        public Builder withBlue(boolean have) {
            mHaveBlue = have;
            return this;
        }

        public Builder withLedOff() {
            mPattern = BLINK_PATTERN_OFF;
            return this;
        }

        public Builder withLedOn() {
            mPattern = BLINK_PATTERN_ON;
            return this;
        }

        public Builder withBlink() {
            mPattern = BLINK_PATTERN_DEFAULT;
            return this;
        }

        public Builder withBlinkSlow() {
            mPattern = BLINK_PATTERN_SLOW;
            return this;
        }

        public Builder withBlinkFast() {
            mPattern = BLINK_PATTERN_FAST;
            return this;
        }

        /**
         * Any int is accepted; values outside 0 to 4 are written unchanged and logged as
         * "unknown".
         */
        Builder withBlink(@BlinkPattern int pattern) {
            mPattern = pattern;
            return this;
        }

        public Builder withDuration(int seconds) {
            mDurationSeconds = seconds;
            return this;
        }

        /**
         * Same as withDuration(0).
         */
        public Builder withDurationInfinite() {
            mDurationSeconds = 0;
            return this;
        }

        public LedBlinkParams build() {
            return new LedBlinkParams(mHaveRed, mHaveGreen, mHaveBlue, mPattern, mDurationSeconds);
        }
    }
}

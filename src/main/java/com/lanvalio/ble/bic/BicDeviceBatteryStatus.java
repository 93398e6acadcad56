/*
 * Decodes a battery status packet from the device, or holds values given directly, and reports
 * whether they can be used. The byte constructor reads the fields in order from a little-endian
 * buffer; the int constructor judges validity from voltage and temperature.
 */
package com.lanvalio.ble.bic;

import androidx.annotation.NonNull;

import com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Device Battery Status.
 */
class BicDeviceBatteryStatus {

    /**
     * Sentinels for fields that were never read; after a short packet, every field past the
     * failure keeps its sentinel.
     */
    final static int VOLTAGE_INVALID = -1;
    final static int PERCENT_INVALID = -1;
    final static int TEMPERATURE_INVALID = -999;

    private int voltage = VOLTAGE_INVALID;
    private int percent = PERCENT_INVALID;
    private int temperature = TEMPERATURE_INVALID;
    private boolean isValid = true;
    private boolean isCharging = false;

    BicDeviceBatteryStatus(@NonNull byte[] data) {
        try {
            ByteBuffer buff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The first two bytes form an unsigned 16-bit word: the low 15 bits are the voltage
            // and the top bit is the charging flag. For example, bytes 0x10 0x8E give 0x8E10, so
            // voltage is 3600 and charging is true.
            final char vMask = buff.getChar();

            voltage = vMask & 0x7FFF;

            final int charging = (vMask & 0x8000) >> 15;

            isCharging = charging == 1;
            // Temperature is a signed 16-bit value and percent a single signed byte, so a raw
            // percent byte above 127 comes out negative.
            temperature = buff.getShort();
            percent = buff.get();

        } catch (Throwable w) {
            isValid = false;
        }
    }

    BicDeviceBatteryStatus(int v, int t, boolean isChargeOn, int percent) {
        this.percent = percent;
        voltage = v;
        temperature = t;
        isCharging = isChargeOn;

        // Valid needs a positive voltage and a temperature other than the sentinel; percent is not
        // checked.
        isValid = ((v > 0) && (t != TEMPERATURE_INVALID));
    }

    boolean isValid() {
        return isValid;
    }

    boolean isCharging() {
        return isCharging;
    }

    int getVoltage() {
        return voltage;
    }

    int getTemperature() {
        return temperature;
    }

    int getPercent() {
        return percent;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mv", voltage)
                .add("temperature", temperature)
                .add("percent", percent)
                .add("charging", isCharging)
                .toString();
    }

}

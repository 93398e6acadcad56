/*
 * Immutable battery reading of a device, holding voltage, temperature and charge percent exactly
 * as given, without checks.
 */
package com.lanvalio.bic.lighter.data;

public final class DeviceInfoBattery {
    private final int voltage;
    private final int temperature;
    private final int percent;

    public DeviceInfoBattery(int voltage, int temperature, int percent) {
        super();
        this.voltage = voltage;
        this.percent = percent;
        this.temperature = temperature;
    }

}

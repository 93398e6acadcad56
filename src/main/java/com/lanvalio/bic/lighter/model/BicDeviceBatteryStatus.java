/*
 * Immutable snapshot of a device's battery: voltage, temperature, charge percent and charging
 * flag. All four are fixed by the constructor and exposed through package-private getters.
 */
package com.lanvalio.bic.lighter.model;

class BicDeviceBatteryStatus {

	private final int     voltage;
	private final int     temperature;
	private final int     batteryPercent;
	private final boolean isCharging;

	/**
	 * Arguments are matched to fields by name, so the differing assignment order has no effect.
	 */
	BicDeviceBatteryStatus(int voltage, int temperature, int batteryPercent, boolean isCharging) {
		this.batteryPercent = batteryPercent;
		this.voltage = voltage;
		this.isCharging = isCharging;
		this.temperature = temperature;
	}

	int getVoltage() {
		return voltage;
	}

	int getTemperature() {
		return temperature;
	}

	/**
	 *
	 * @return Battery percent
	 */
	int getPercent() {
		return batteryPercent;
	}

	boolean isCharging() {
		return isCharging;
	}
}

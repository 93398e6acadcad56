package com.lanvalio.ble.core;

import androidx.annotation.NonNull;

/**
 * Events of BleManager: devices found by a scan, and the Bluetooth adapter going on or off.
 * Every event defaults to a no-op.
 */
public abstract class BleEventListener {

    /**
     * A scan started with this listener found a device; each device is reported once per scan.
     *
     * @return {@code false} to stop the scan, {@code true} to go on scanning.
     */
    public boolean onDeviceDiscovered(@NonNull BleDevice device) {
        return true;
    }

    /**
     * The adapter was turned on (listeners registered with BleManager.register).
     */
    public void onBTEnabled() {}

    /**
     * The adapter was turned off (listeners registered with BleManager.register).
     */
    public void onBTDisabled() {}
}

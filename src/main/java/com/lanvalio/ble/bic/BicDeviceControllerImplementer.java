/*
 * Contract for a BLE controller of this accessory: lifecycle calls, chainable setters and command
 * methods that take the device MAC address and return a boolean result.
 */
package com.lanvalio.ble.bic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvalio.ble.core.BleControllerImplementer;

public interface BicDeviceControllerImplementer<T extends BleControllerImplementer> extends BleControllerImplementer {

    void onResume();
    void onDestroy();

    /**
     * T is the implementing class, for example BicDeviceController, so each setter returns the
     * concrete type and calls chain without casts.
     */
    T setOwner(@Nullable String owner);
    T setListener(@Nullable BicDeviceControllerCB listener);
    T setMacAddress(@Nullable String address);

    T setAutoReconnect(boolean autoReconnect);
    T setVibrate(boolean vibrate);

    T resetController();

    boolean sendTime(String address);
    boolean sendBlink(final String address, @NonNull final LedBlinkParams params);

    /**
     * Read activity stream from device
     * @param address - mac address
     */
    boolean readActivityStream(final String address, final long sinceUtc);
    boolean readBatteryStatus(final String address);
}

package com.lanvalio.ble.bic;

import androidx.annotation.NonNull;

import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceControllerCB;

/**
 * Callback base whose methods are all empty by default, so a listener overrides only the events it
 * needs on top of the generic BLE callbacks it inherits. The methods come in groups per operation:
 * sending the time, blinking, reading the battery with separate failed and invalid outcomes, the
 * activity stream's start, data chunks, end and failure with an error code, and a report of an
 * unknown command id.
 */
public class BicDeviceControllerCB extends BleDeviceControllerCB {

    public void onTimeSent(@NonNull BleDevice device) {}
    public void onTimeFailed(@NonNull BleDevice device) {}

    public void onBlinkStarted(@NonNull BleDevice device) {}
    public void onBlinkEnded(@NonNull BleDevice device) {}

    public void onBatteryStatus(@NonNull BleDevice device, final int voltage, final int temperature, final int percent, final boolean isCharging) {}
    public void onBatteryStatusFailed(@NonNull BleDevice device) {}
    public void onBatteryStatusInvalid(@NonNull BleDevice device) {}

    public void onActivityStreamStarted(@NonNull BleDevice device, final long startTimeMillis, final int activityCount) {}
    public void onActivityStreamData(@NonNull BleDevice device, @NonNull final byte[] streamData) {}
    public void onActivityStreamEnded(@NonNull BleDevice device) {}
    public void onActivityStreamFailed(@NonNull BleDevice device, final int errorCode) {}

    public void onTLVStatusCmdUnknown(@NonNull BleDevice device, final int cmdId) {}

}

package com.lanvalio.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Callbacks of BleDeviceController, all delivered on the main thread. Every event defaults to a
 * no-op, so a listener overrides only the events it needs.
 */
public abstract class BleDeviceControllerCB {

    /** Connections are being opened. */
    public void onDiscoverStarted() {}

    public void onBTEnabled() {}
    public void onBTDisabled() {}

    /** The device is connected and its services are discovered: it is ready for use. */
    public void onConnected(BleDevice device) {}
    /** A connected device was lost (not reported for connections closed by the application). */
    public void onDisconnected(BleDevice device) {}
    /** A connection attempt ended before the device was ready. */
    public void onConnectionFailed(BleDevice device) {}

    /** The write succeeded; the characteristic holds the value written. */
    public void onWriteResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {}
    /** The write failed; the characteristic holds the value that was to be written. */
    public void onWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {}
    /** No answer came for the write in time. */
    public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic characteristic) {}

    /** The read succeeded; the characteristic holds the value read. */
    public void onReadResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {}
    public void onReadFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {}

    /** A notification came; the characteristic holds its value. */
    public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {}
}

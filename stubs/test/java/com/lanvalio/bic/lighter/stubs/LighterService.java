package com.lanvalio.bic.lighter.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * Part of the lighter stand-in (see LighterDevice): one GATT service of the lighter. The device
 * gives each connection its own copy of the service and hands the service what the app does on
 * it; the service answers from the device's state.
 */
public interface LighterService {

    /**
     * A new copy of the service, with its characteristics, for a new connection. A readable
     * characteristic holds (or computes in getValue) what a read returns.
     */
    BluetoothGattService create(LighterLink link);

    /**
     * The app wrote the characteristic (its value is what was written).
     */
    void onWrite(LighterLink link, BluetoothGattCharacteristic characteristic);

    /**
     * The app turned the notifications of the characteristic on or off.
     */
    void onNotify(LighterLink link, BluetoothGattCharacteristic characteristic, boolean enabled);
}

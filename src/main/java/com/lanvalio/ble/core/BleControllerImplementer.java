package com.lanvalio.ble.core;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Connection and GATT operations of a device controller, by device address.
 */
public interface BleControllerImplementer {

    /** Opens a connection to each address of the controller. */
    void openConnections();

    /**
     * Connects to each address once a scan finds it.
     *
     * @return {@code true} if the scan started.
     */
    boolean openConnectionsPassively();

    void closeConnections();
    void closeConnection(@NonNull String address);

    boolean isConnecting(@NonNull String address);
    boolean isConnected(@NonNull String address);
    boolean hasAllDisconnected();

    boolean hasSupportFor(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid);
    boolean hasSupportFor(@NonNull String address, @NonNull UUID characteristicUuid);

    /**
     * The GATT operations are queued and run one at a time; each returns {@code false} when it
     * cannot be queued (not connected, unknown characteristic).
     */
    boolean enableNotification(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, boolean enableNotification);
    boolean readCharacteristic(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid);
    boolean writeCharacteristic(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull byte[] value);
    boolean writeCharacteristic(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull ByteBuffer buffer);

    @NonNull
    BleDevice getBleDevice(String address);

    int getMtu(@NonNull String address);
}

package com.lanvalio.ble.upuzz;

import java.util.List;
import java.util.UUID;

/**
 * BLE settings of the firmware update: the discovery filter and the UUIDs of the update service
 * and its two characteristics (see UpdateController for what travels on them).
 */
public interface UpdateBleSettings {

    /**
     * Service UUID strings handed to the BleDeviceController that reaches the device.
     */
    List<String> getDiscoverServices();

    /**
     * The update service uuid.
     */
    UUID getUpdateService();

    /**
     * The characteristic reporting the firmware status; read, and notified as write acknowledge.
     */
    UUID getUpdateStatusCharacteristic();

    /**
     * The characteristic receiving the update commands and image chunks.
     */
    UUID getUpdateCmdCharacteristic();
}

package com.lanvalio.ble.bic;

import com.lanvalio.ble.upuzz.UpdateBleSettings;

import java.util.List;
import java.util.UUID;

/**
 * BLE settings for the device: the discovery filter and the UUIDs of the command, stream and
 * battery characteristics.
 */
public interface BicBleSettings extends UpdateBleSettings {

    // == Scanner section == //

    int getDiscoverRssi();

    /**
     * Service UUID strings handed to BleDeviceController for discovery, together with
     * getDiscoverRssi().
     */
    @Override
    List<String> getDiscoverServices();


    // == Command section == //

    /**
     * The command service uuid.
     */
    UUID getCmdService();

    /**
     * The characteristic used to send commands to the accessory.
     * */
    UUID getCmdCharacteristic();

    /**
     * The characteristic reporting the status of a command.
     */
    UUID getCmdStatusCharacteristic();


    // == Data Section == //

    /** The Activity Stream characteristic, delivering downloaded data to the application.
     */
    UUID getStreamCharacteristic();


    // == Battery section == //

    /**
     * The Battery Status characteristic.
     */
    UUID getBatteryCharacteristic();
}

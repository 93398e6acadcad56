/*
 * Supplies the fixed BLE configuration for the lighter devices and builds BicDeviceController
 * instances. One anonymous BicBleSettings object holds the discovery service list, the command and
 * update service UUIDs with their characteristics, and the discovery RSSI value. getSettings
 * exposes that object and every Builder passes it to the controller. A Builder collects the owner,
 * vibration, auto-reconnect and address options, and build hands them to a new controller.
 */
package com.lanvalio.bic.lighter.bluetooth;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.lanvalio.ble.bic.BicBleSettings;
import com.lanvalio.ble.bic.BicDeviceController;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public final class Factory
{
    /**
     * Created once when Factory is loaded and shared by all callers.
     */
    private static final BicBleSettings mSettings = new BicBleSettings() {

    // The list is immutable, so callers of getDiscoverServices cannot change it.
    private final List<String> mDiscoverServices = ImmutableList.of(
                "18e64000-c1dd-11ea-a775-0cc47a705d7c"
            );

    @Nonnull @Override
    public List<String> getDiscoverServices()
    {
        return mDiscoverServices;
    }

    @Nonnull @Override
    public UUID getCmdService()
    {
        return mCmdService;
    }

    // Declared after its getter, but field initializers still run during construction, before any
    // getter can be called.
    private final UUID mCmdService = UUID.fromString("011b1500-2212-4dbf-9e2b-6722a4552380");

    @Nonnull @Override
    public UUID getBatteryCharacteristic()
    {
        return mBatteryCharacteristic;
    }

    private final UUID mBatteryCharacteristic = UUID.fromString("011b1504-2212-4dbf-9e2b-6722a4552380");


    @Nonnull @Override
    public UUID getCmdCharacteristic()
    {
        return mCmdCharacteristic;
    }

    private final UUID mCmdCharacteristic = UUID.fromString("011b1509-2212-4dbf-9e2b-6722a4552380");

    @Nonnull @Override
    public UUID getStreamCharacteristic()
    {
        return mStreamCharacteristic;
    }

    private final UUID mStreamCharacteristic = UUID.fromString("011b1508-2212-4dbf-9e2b-6722a4552380");

    @Nonnull @Override
    public UUID getCmdStatusCharacteristic()
    {
        return mCmdStatusCharacteristic;
    }

    private final UUID mCmdStatusCharacteristic = UUID.fromString("011b1510-2212-4dbf-9e2b-6722a4552380");

    @Nonnull @Override
    public UUID getUpdateService()
    {
        return mUpdateService;
    }

    private final UUID mUpdateService = UUID.fromString("87d6f900-4b2d-4c09-85bc-e67b451d67f8");

    @Nonnull @Override
    public UUID getUpdateStatusCharacteristic()
    {
        return mUpdateStatusCharacteristic;
    }

    private final UUID mUpdateStatusCharacteristic = UUID.fromString("87d6f901-4b2d-4c09-85bc-e67b451d67f8");

    @Nonnull @Override
    public UUID getUpdateCmdCharacteristic()
    {
        return mUpdateCmdCharacteristic;
    }

    private final UUID mUpdateCmdCharacteristic = UUID.fromString("87d6f902-4b2d-4c09-85bc-e67b451d67f8");

    @Override
    public int getDiscoverRssi()
    {
        return -95;
    }
};

    public static BicBleSettings getSettings()
    {
        return mSettings;
    }

    /**
     * Each call returns a fresh Builder, so options do not carry over from one controller to the
     * next.
     */
    public static Builder builder(Context context)
    {
        return new Builder(context, mSettings);
    }

    public static class Builder
    {
        private final Context mContext;
        private final BicBleSettings mSettings;
        /**
         * If their setters are not called, these defaults are passed to the controller unchanged:
         * null owner and address, with vibrate and auto-reconnect off.
         */
        private String mOwner = null;
        private boolean mVibrate = false;
        private boolean mAutoReconnect = false;
        private String mMacAddress = null;

        private Builder(Context context, BicBleSettings settings)
        {
            mContext = context;
            mSettings = settings;
        }

        public Builder setOwner(String owner)
        {
            mOwner = owner;
            return this;
        }

        public Builder setVibrate(boolean vibrate)
        {
            mVibrate = vibrate;
            return this;
        }

        public Builder setAutoReconnect(boolean autoReconnect)
        {
            mAutoReconnect = autoReconnect;
            return this;
        }

        /**
         * The address is stored as given and passed to the BicDeviceController constructor.
         */
        public Builder setAddress(String mac)
        {
            mMacAddress = mac;
            return this;
        }

        /**
         * Each call creates a new controller; the object returned is whatever the chained
         * setAutoReconnect call returns.
         */
        public BicDeviceController build()
        {
            return new BicDeviceController(mContext, mSettings, mMacAddress)
                    .setOwner(mOwner)
                    .setVibrate(mVibrate)
                    .setAutoReconnect(mAutoReconnect);
        }
    }
}

package com.lanvalio.ble.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;

/**
 * Snapshot of a remote BLE device: address, advertised name and connection state.
 * <p>
 * Two devices are equal when their addresses are, whatever their name or state.
 */
public final class BleDevice {

    private final String mAddress;
    private final String mName;
    private final boolean isConnected;

    public BleDevice(@NonNull String address, @Nullable String name, boolean connected) {
        mAddress = address;
        mName = name;
        isConnected = connected;
    }

    @NonNull
    public String getAddress() {
        return mAddress;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return (obj instanceof BleDevice) && mAddress.equals(((BleDevice) obj).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("address", mAddress)
                .add("name", mName)
                .add("connected", isConnected)
                .toString();
    }
}

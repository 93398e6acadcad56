/*
 * Wraps a generic BLE device controller for this accessory and pairs it with a BicDeviceOps
 * object, which receives forwarded device commands and is set as the controller's listener. The
 * constructor builds the BLE controller from the settings' scan services and RSSI threshold.
 * onResume attaches the ops as listener and onDestroy detaches it, while resetController swaps in
 * a fresh controller and keeps the same ops. Command calls go to the ops, and connection and
 * characteristic calls go straight to the current BLE controller.
 */
package com.lanvalio.ble.bic;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceController;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class BicDeviceController implements BicDeviceControllerImplementer<BicDeviceController> {

    private final static String DTAG = "BicDeviceController";

    private final Context mContext;
    private final BicBleSettings mSettings;
    private final BicDeviceOps mDeviceOps;
    /**
     * Not final because resetController replaces it, and mDeviceOps is told about each
     * replacement.
     */
    private BleDeviceController mController;
    /**
     * True between onResume and onDestroy; resetController uses it to decide whether the new
     * controller gets the listener and is resumed.
     */
    private boolean isResumed = false;

    public BicDeviceController(@NonNull Context context, @NonNull BicBleSettings settings) {
        this(context, settings, null);
    }

    public BicDeviceController(@NonNull Context context, @NonNull BicBleSettings settings, @Nullable final String address) {
        mContext = context;
        mSettings = settings;

        final int discoverRssi = settings.getDiscoverRssi();
        final List<String> services = settings.getDiscoverServices();
        // A null address leaves the controller without a MAC address; scanning uses the settings'
        // service list and RSSI value.
        mController = new BleDeviceController(mContext, services, address)
                .withDiscoverRssi(discoverRssi);
        mDeviceOps = new BicDeviceOps(mController, mSettings);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("this", Integer.toHexString(hashCode()))
                .addValue(mController)
                .toString();
    }

    @Override
    public void onResume() {
        Log.i(DTAG, "onResume() - " + this);
        isResumed = true;
        mController
                .setListener(mDeviceOps)
                .onResume();
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy() - " + this);
        isResumed = false;
        mController
                .setListener(null)
                .onDestroy();
    }

    @Override
    public synchronized BicDeviceController setOwner(@Nullable String owner) {
        mDeviceOps.setOwner(owner);
        return this;
    }

    @Override
    public synchronized BicDeviceController setListener(@Nullable BicDeviceControllerCB listener) {
        mDeviceOps.setListener(listener);
        return this;
    }

    @Override
    public synchronized BicDeviceController setMacAddress(@Nullable final String address) {
        // Null or an empty string clears the stored MAC addresses instead of setting one.
        if ((address == null) || address.isEmpty()) {
            mController.clearMacAddresses();
        } else {
            mController.setMacAddress(address);
        }
        return this;
    }

    @Override
    public synchronized BicDeviceController setAutoReconnect(boolean v) {
        mController.setAutoReconnect(v);
        return this;
    }

    @Override
    public synchronized BicDeviceController setVibrate(boolean v) {
        mController.setVibrate(v);
        return this;
    }

    @Override
    public void openConnections() {
        mController.openConnections();
    }

    @Override
    public boolean openConnectionsPassively() {
        return mController.openConnectionsPassively();
    }

    @Override
    public void closeConnections() {
        // Each discovered address is marked disconnected in the ops before the BLE links are
        // closed.
        for (String address : mController.getDiscoverAddresses()) {
            mDeviceOps.setDisconnectedState(address);
        }
        mController.closeConnections();
    }

    @Override
    public void closeConnection(@NonNull final String address) {
        mDeviceOps.setDisconnectedState(address);
        mController.closeConnection(address);
    }

    @Override
    public BicDeviceController resetController() {
        // Connections are closed first, while the old controller still knows which addresses to
        // mark disconnected.
        closeConnections();
        // The old controller is released as onDestroy() does, so it no longer calls the ops.
        mController.setListener(null).onDestroy();

        final int discoverRssi = mSettings.getDiscoverRssi();
        final List<String> services = mSettings.getDiscoverServices();

        // The new controller gets no address, and MAC, auto-reconnect and vibrate settings made on
        // the old one are not copied, so callers must set them again.
        mController = new BleDeviceController(mContext, services, null)
                .withDiscoverRssi(discoverRssi);

        // The ops are pointed at the new controller before it is resumed, so events and commands
        // use the same instance.
        mDeviceOps.setController(mController);
        // If onDestroy has run or onResume never did, the new controller stays without a listener
        // until the next onResume.
        if (isResumed) {
            mController.setListener(mDeviceOps).onResume();
        }
        return this;
    }

    @Override
    public boolean sendTime(final String address) {
        return mDeviceOps.sendTime(address);
    }

    @Override
    public boolean sendBlink(final String address, @NonNull final LedBlinkParams params) {
        return mDeviceOps.sendBlink(address, params);
    }

    @Override
    public boolean readActivityStream(final String address, final long sinceUtc) {
        Log.i(DTAG, "Request to read activity stream from " + address + " - " + this);
        return mDeviceOps.readActivityStream(address, sinceUtc);
    }

    @Override
    public boolean readBatteryStatus(final String address) {
        Log.i(DTAG, "Request to read battery status for " + address + " - " + this);
        return mDeviceOps.readBattery(address);
    }

    /**
     * These queries and characteristic calls pass straight to whichever BLE controller is current
     * and do not go through the ops.
     */
    @Override
    public boolean isConnecting(@NonNull final String address) {
        return mController.isConnecting(address);
    }

    @Override
    public boolean isConnected(@NonNull final String address) {
        return mController.isConnected(address);
    }

    @Override
    public boolean hasAllDisconnected() {
        return mController.hasAllDisconnected();
    }

    @Override
    public boolean hasSupportFor(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid) {
        return mController.hasSupportFor(address, serviceUuid, characteristicUuid);
    }
    @Override
    public boolean hasSupportFor(@NonNull String address, @NonNull UUID characteristicUuid) {
        return mController.hasSupportFor(address, characteristicUuid);
    }

    @Override
    public boolean enableNotification(@NonNull final String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, boolean enableNotification) {
        return mController.enableNotification(address, serviceUuid, characteristicUuid, enableNotification);
    }

    @Override
    public boolean readCharacteristic(@NonNull final String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid) {
        return mController.readCharacteristic(address, serviceUuid, characteristicUuid);
    }

    @Override
    public boolean writeCharacteristic(@NonNull final String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull byte[] value) {
        return mController.writeCharacteristic(address, serviceUuid, characteristicUuid, value);
    }

    @Override
    public boolean writeCharacteristic(@NonNull final String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull ByteBuffer buffer) {
        return mController.writeCharacteristic(address, serviceUuid, characteristicUuid, buffer);
    }


    @NonNull
    @Override
    public BleDevice getBleDevice(String address) {
        return mController.getBleDevice(address);
    }

    @Override
    public int getMtu(@NonNull final String address) {
        return mController.getMtu(address);
    }

}

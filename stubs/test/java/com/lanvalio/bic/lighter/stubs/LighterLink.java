package com.lanvalio.bic.lighter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Part of the lighter stand-in (see LighterDevice): one GATT connection of the app to the
 * lighter. It sits between Robolectric's BluetoothGatt shadow and the app's callback: the shadow
 * answers discovery, MTU, reads, writes and descriptor writes itself, inside the app's call; the
 * link passes each on to the app after the lighter has seen what the app wrote. What the lighter
 * sends of its own (connection, notifications, loss) is posted to the main looper.
 */
public final class LighterLink extends BluetoothGattCallback {

    private final LighterDevice mDevice;
    private final BluetoothGatt mGatt;
    private final BluetoothGattCallback mApp;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mMtu = 23;
    private boolean isUp = false;

    LighterLink(LighterDevice device, BluetoothGatt gatt, BluetoothGattCallback app) {
        mDevice = device;
        mGatt = gatt;
        mApp = app;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    /** The MTU the app asked for (23 until it asks). */
    public int getMtu() {
        return mMtu;
    }

    /** The link is up and the app has not closed it. */
    public boolean isUp() {
        return isUp && !shadowOf(mGatt).isClosed();
    }

    /**
     * Sends a notification of the characteristic to the app (posted, in order).
     */
    public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        final byte[] copy = Arrays.copyOf(value, value.length);
        mMain.post(() -> {
            if (isUp()) {
                mApp.onCharacteristicChanged(mGatt, characteristic, copy);
            }
        });
    }

    /** The lighter accepts the connection (posted; it waits again if the lighter went off). */
    void connect() {
        mMain.post(() -> {
            if (shadowOf(mGatt).isClosed()) {
                return;
            }
            if (mDevice.isOn()) {
                shadowOf(mGatt).notifyConnection(mDevice.getAddress());
            } else {
                mDevice.accept(this);
            }
        });
    }

    /** The connection could not be made (the stack gives up with status 133). */
    void fail() {
        mMain.post(() -> mApp.onConnectionStateChange(mGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The lighter drops the connection (posted). */
    void drop() {
        mMain.post(() -> {
            if (isUp) {
                shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        isUp = newState == BluetoothProfile.STATE_CONNECTED;
        if (!isUp) {
            mDevice.onLinkDown(this);
        }
        mApp.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mApp.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        mMtu = mtu;
        mApp.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mDevice.onWrite(this, characteristic);
        mApp.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
        mApp.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mApp.onDescriptorWrite(gatt, descriptor, status);
        final boolean enabled = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mDevice.onNotify(this, descriptor.getCharacteristic(), enabled);
    }
}

/*
 * Keeps GATT connections to a list of device addresses and runs reads, writes and notification
 * changes on each one in strict turn. openConnections, or the scan listener in passive mode, calls
 * connect, which stores a new Link in mLinks; the Link is also the GATT callback and posts each
 * event to the main handler, where it is dropped unless that Link is still the one mapped for its
 * address. A link steps from connected to discoverServices to requestMtu to onReady, and only then
 * does submit accept operations into its queue. runNext starts one queued operation at a time and
 * arms a timeout, and onOpDone or onTimeout clears it and starts the next. onLinkDown removes the
 * link, reports the loss or failure, and with auto-reconnect schedules a new connect that
 * closeConnection can cancel through mReconnecting.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.core.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Connections to BLE devices by MAC address, over android.bluetooth.
 * <p>
 * A connection is ready (onConnected) once the GATT link is up, its services are discovered and
 * the MTU is negotiated. Reads, writes and notification enables run one at a time per device, in
 * the order they were asked; each outcome goes to the listener, and an operation left unanswered
 * for {@link #WRITE_TIMEOUT_MS} is reported as timed out. With auto-reconnect, a connection that
 * is lost (not closed by the application) is opened again. Bluetooth on/off comes from
 * BleManager.
 * <p>
 * Call it on the main thread; every callback is delivered there.
 */
public class BleDeviceController implements BleControllerImplementer {

    private static final String DTAG = "BleDeviceController";

    /** Time given to a GATT operation to be answered. */
    static final long WRITE_TIMEOUT_MS = 5000;
    /** Delay before opening a lost connection again. */
    static final long RECONNECT_DELAY_MS = 1000;
    /**
     * MTU asked for after service discovery; getMtu reports the granted value only when the
     * request succeeds.
     */
    private static final int MTU_REQUEST = 247;
    /**
     * Returned by getMtu for an address with no link, and kept when the MTU request is refused or
     * fails.
     */
    private static final int MTU_DEFAULT = 23;
    private static final long VIBRATE_MS = 100;
    /** Client Characteristic Configuration descriptor. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A Link starts as CONNECTING and becomes CONNECTED in onReady; a link that goes down is
     * removed from mLinks rather than given a third state.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final Context mContext;
    private final BleManager mBleManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Handed to BleManager.startScan with mDiscoverRssi when connecting passively.
     */
    private final List<String> mServices;
    /**
     * The controller's devices: openConnections connects these, the passive scan adopts the first
     * device it sees when the list is empty, and auto-reconnect only applies to addresses still
     * listed here.
     */
    private final List<String> mAddresses = new ArrayList<>();
    /**
     * At most one Link per address; a Link's callbacks, timeouts and queue count only while it is
     * the value mapped here, which is how answers from a closed or replaced connection are
     * ignored.
     */
    private final Map<String, Link> mLinks = new HashMap<>();
    /** Addresses waiting to be connected again after a loss. */
    private final Set<String> mReconnecting = new HashSet<>();
    /**
     * Threshold passed to startScan; setting it after a scan has started does not change that
     * scan.
     */
    private int mDiscoverRssi = -100;
    private String mOwner = null;
    private boolean isAutoReconnect = false;
    private boolean isVibrate = false;
    private BleDeviceControllerCB mListener = null;

    /**
     * Registered by onResume and unregistered by onDestroy, so Bluetooth on/off is heard only
     * between those calls.
     */
    private final BleEventListener mBtListener = new BleEventListener() {
        @Override
        public void onBTEnabled() {
            if (mListener != null) {
                mListener.onBTEnabled();
            }
        }

        @Override
        public void onBTDisabled() {
            // The links are gone with the adapter.
            dropConnections();
            if (mListener != null) {
                mListener.onBTDisabled();
            }
        }
    };

    /** Passive connections: connects to the addresses (or to the first device) a scan finds. */
    private final BleEventListener mDiscoverListener = new BleEventListener() {
        @Override
        public boolean onDeviceDiscovered(@NonNull BleDevice device) {
            final String address = device.getAddress();
            // With no address set, the first device found is adopted, and every later device fails
            // the contains check below.
            if (mAddresses.isEmpty()) {
                mAddresses.add(address);
            }
            // The containsKey check keeps repeated scan results for the same device from opening a
            // second connection.
            if (mAddresses.contains(address) && !mLinks.containsKey(address)) {
                connect(address);
            }
            // True while at least one listed address still has no link; for example with addresses
            // A and B and a link only for A it returns true, and once B is connecting too it
            // returns false.
            return !mLinks.keySet().containsAll(mAddresses);
        }
    };

    /**
     * @param services discovery service UUID strings, used with the discovery RSSI by
     *                 {@link #openConnectionsPassively()}.
     * @param address  the device address, or null for none yet.
     */
    public BleDeviceController(@NonNull Context context, @NonNull List<String> services, @Nullable String address) {
        // The application context is kept, since it is used later for connectGatt and the vibrator
        // service.
        mContext = context.getApplicationContext();
        mBleManager = BleManager.getInstance(mContext);
        mServices = services;
        // An empty string is treated like null: the controller starts with no address.
        if (address != null && !address.isEmpty()) {
            mAddresses.add(address);
        }
    }

    /**
     * The setters return this, so they can be chained after the constructor.
     */
    public BleDeviceController withDiscoverRssi(int rssi) {
        mDiscoverRssi = rssi;
        return this;
    }

    public BleDeviceController setListener(@Nullable BleDeviceControllerCB listener) {
        mListener = listener;
        return this;
    }

    public BleDeviceController setOwner(@Nullable String owner) {
        mOwner = owner;
        return this;
    }

    /** Makes the address the one device of the controller. */
    public BleDeviceController setMacAddress(@NonNull String address) {
        // Links already open to other addresses stay in mLinks until closed; only connecting and
        // reconnecting use the new list.
        mAddresses.clear();
        mAddresses.add(address);
        return this;
    }

    public BleDeviceController clearMacAddresses() {
        mAddresses.clear();
        return this;
    }

    /**
     * A copy, so callers cannot change the controller's list.
     */
    public List<String> getDiscoverAddresses() {
        return new ArrayList<>(mAddresses);
    }

    public BleDeviceController setAutoReconnect(boolean autoReconnect) {
        isAutoReconnect = autoReconnect;
        return this;
    }

    /** Vibrate when a connection is ready. */
    public BleDeviceController setVibrate(boolean vibrate) {
        isVibrate = vibrate;
        return this;
    }

    /** Starts hearing Bluetooth on/off. */
    public void onResume() {
        Log.i(DTAG, "onResume() - " + this);
        BleManager.register(mBtListener);
    }

    public void onDestroy() {
        Log.i(DTAG, "onDestroy() - " + this);
        BleManager.unregister(mBtListener);
        closeConnections();
    }

    @Override
    public void openConnections() {
        // With Bluetooth off nothing is opened and no onDiscoverStarted is sent.
        if (!BleManager.isBTEnabled()) {
            Log.w(DTAG, "Bluetooth is off, no connection opened - " + this);
            return;
        }
        // Addresses that already have a link, connecting or connected, are skipped; with A
        // connected and B not, only B is opened, and with all linked the method returns without
        // any event.
        final List<String> toOpen = new ArrayList<>();
        for (String address : mAddresses) {
            if (!mLinks.containsKey(address)) {
                toOpen.add(address);
            }
        }
        if (toOpen.isEmpty()) {
            return;
        }
        if (mListener != null) {
            mListener.onDiscoverStarted();
        }
        for (String address : toOpen) {
            // connect may fail at once and remove the link without a callback, so
            // onDiscoverStarted can be followed by no further event for that address.
            connect(address);
        }
    }

    @Override
    public boolean openConnectionsPassively() {
        // If the scan does not start, the listener gets no onDiscoverStarted and the caller gets
        // false.
        if (!mBleManager.startScan(mDiscoverListener, mServices, mDiscoverRssi)) {
            return false;
        }
        if (mListener != null) {
            mListener.onDiscoverStarted();
        }
        return true;
    }

    @Override
    public void closeConnections() {
        // The scan is stopped first, so the discovery listener cannot open a new link while the
        // others are being closed.
        mBleManager.stopScan(mDiscoverListener);
        // Iterates over a copy because closeConnection removes entries from mLinks.
        for (String address : new ArrayList<>(mLinks.keySet())) {
            closeConnection(address);
        }
        // Any reconnect still pending finds its address gone from this set and does nothing.
        mReconnecting.clear();
    }

    @Override
    public void closeConnection(@NonNull String address) {
        // Removed before the null check: while a reconnect is pending, onLinkDown has already
        // removed the link, and this removal is what cancels it.
        mReconnecting.remove(address);
        // The link leaves mLinks before disconnect, so the disconnection callback that follows
        // fails the check in Link.post and no onDisconnected is reported.
        final Link link = mLinks.remove(address);
        if (link == null) {
            return;
        }
        Log.i(DTAG, "Closing connection to " + address + " - " + this);
        // Cancels the pending timeout and drops queued operations without reporting them to the
        // listener.
        link.clear();
        link.mGatt.disconnect();
        link.mGatt.close();
    }

    @Override
    public boolean isConnecting(@NonNull String address) {
        final Link link = mLinks.get(address);
        return link != null && link.mState == STATE_CONNECTING;
    }

    @Override
    public boolean isConnected(@NonNull String address) {
        final Link link = mLinks.get(address);
        return link != null && link.mState == STATE_CONNECTED;
    }

    @Override
    public boolean hasAllDisconnected() {
        // A reconnect that is only scheduled does not count, so this can be true while a device is
        // about to be connected again.
        return mLinks.isEmpty();
    }

    @Override
    public boolean hasSupportFor(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid) {
        // False unless the link is ready, as getCharacteristic returns null until onReady.
        return getCharacteristic(address, serviceUuid, characteristicUuid) != null;
    }

    @Override
    public boolean hasSupportFor(@NonNull String address, @NonNull UUID characteristicUuid) {
        // Services are only looked at once the link is ready; after this check mLinks.get cannot
        // return null.
        if (!isConnected(address)) {
            return false;
        }
        // Searches every discovered service and stops at the first one that has the
        // characteristic.
        for (BluetoothGattService service : mLinks.get(address).mGatt.getServices()) {
            if (service.getCharacteristic(characteristicUuid) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean enableNotification(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, boolean enableNotification) {
        return submit(address, serviceUuid, characteristicUuid, GattOp.NOTIFY, null, enableNotification);
    }

    @Override
    public boolean readCharacteristic(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid) {
        return submit(address, serviceUuid, characteristicUuid, GattOp.READ, null, false);
    }

    @Override
    public boolean writeCharacteristic(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull byte[] value) {
        // The array is cloned, so changes the caller makes to it after this call do not alter what
        // is written.
        return submit(address, serviceUuid, characteristicUuid, GattOp.WRITE, value.clone(), false);
    }

    /**
     * Writes the whole backing array of the buffer.
     */
    @Override
    public boolean writeCharacteristic(@NonNull String address, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull ByteBuffer buffer) {
        // Position and limit are ignored: a buffer of capacity 20 with 4 bytes put writes all 20
        // bytes, and a read-only or non-array buffer makes array() throw.
        return writeCharacteristic(address, serviceUuid, characteristicUuid, buffer.array());
    }

    @NonNull
    @Override
    public BleDevice getBleDevice(String address) {
        // Without an adapter the name is null; the connection state comes from the links either
        // way.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final String name = (adapter != null) ? adapter.getRemoteDevice(address).getName() : null;
        // A link still connecting is reported as not connected.
        return new BleDevice(address, name, isConnected(address));
    }

    @Override
    public int getMtu(@NonNull String address) {
        final Link link = mLinks.get(address);
        return (link != null) ? link.mMtu : MTU_DEFAULT;
    }

    @NonNull
    @Override
    public String toString() {
        // The hex hash tells controllers apart in the logs when several share an owner.
        return MoreObjects.toStringHelper(this)
                .add("owner", mOwner)
                .add("this", Integer.toHexString(hashCode()))
                .add("addresses", mAddresses)
                .toString();
    }

    private void connect(String address) {
        Log.i(DTAG, "Connecting to " + address + " - " + this);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        final Link link = new Link(address);
        // The link is mapped before connectGatt, so any callback it posts already finds it
        // current.
        mLinks.put(address, link);
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE
        // transport.
        link.mGatt = device.connectGatt(mContext, false, link, BluetoothDevice.TRANSPORT_LE);
        // With no GATT client the link is removed at once and the listener hears nothing.
        if (link.mGatt == null) {
            Log.w(DTAG, "No GATT client for " + address + " - " + this);
            mLinks.remove(address);
        }
    }

    /** Forgets every link without reporting it (the adapter went off). */
    private void dropConnections() {
        // close without disconnect and without listener events; onBTDisabled is the only report
        // the listener gets.
        for (Link link : mLinks.values()) {
            link.clear();
            link.mGatt.close();
        }
        mLinks.clear();
        mReconnecting.clear();
    }

    @Nullable
    private BluetoothGattCharacteristic getCharacteristic(String address, UUID serviceUuid, UUID characteristicUuid) {
        // Null until onReady, so operations submitted during discovery or the MTU exchange are
        // refused.
        if (!isConnected(address)) {
            return null;
        }
        final BluetoothGattService service = mLinks.get(address).mGatt.getService(serviceUuid);
        return (service != null) ? service.getCharacteristic(characteristicUuid) : null;
    }

    /**
     * value is used only for WRITE and enable only for NOTIFY; false means nothing was queued.
     */
    private boolean submit(String address, UUID serviceUuid, UUID characteristicUuid, int type, byte[] value, boolean enable) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(address, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            Log.w(DTAG, "Not connected to " + address + " or no " + characteristicUuid + " - " + this);
            return false;
        }
        final Link link = mLinks.get(address);
        // Queued first and started only when nothing is running: three writes submitted back to
        // back start one at a time as each answer comes.
        link.mOps.add(new GattOp(type, characteristic, value, enable));
        if (link.mCurrent == null) {
            runNext(link);
        }
        return true;
    }

    /** Starts the next queued operation of the link; those that cannot start fail at once. */
    private void runNext(Link link) {
        // Stops once an operation is running, the queue is empty or the link has been removed;
        // each refused operation is reported with GATT_FAILURE and the loop moves on to the next.
        while (link.mCurrent == null && !link.mOps.isEmpty() && mLinks.get(link.mAddress) == link) {
            final GattOp op = link.mOps.poll();
            link.mCurrent = op;
            if (start(link.mGatt, op)) {
                // The runnable is kept in the operation so onOpDone and Link.clear can cancel it.
                mHandler.postDelayed(op.mTimeout = () -> onTimeout(link, op), WRITE_TIMEOUT_MS);
            } else {
                Log.w(DTAG, "GATT operation " + op.mType + " refused on " + op.mCharacteristic.getUuid() + " - " + this);
                // Cleared before reporting so the loop can take the next operation.
                link.mCurrent = null;
                report(link, op, null, BluetoothGatt.GATT_FAILURE);
            }
        }
    }

    /**
     * Returns whether Android accepted the request; the outcome comes later through the Link
     * callbacks.
     */
    private static boolean start(BluetoothGatt gatt, GattOp op) {
        final BluetoothGattCharacteristic characteristic = op.mCharacteristic;
        switch (op.mType) {
            case GattOp.WRITE:
                characteristic.setValue(op.mValue);
                return gatt.writeCharacteristic(characteristic);
            case GattOp.READ:
                return gatt.readCharacteristic(characteristic);
            default:
                // NOTIFY turns the local notification on or off, then writes the CCCD; the answer
                // comes as onDescriptorWrite, and a characteristic without a CCCD is refused.
                final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
                if (cccd == null || !gatt.setCharacteristicNotification(characteristic, op.mEnable)) {
                    return false;
                }
                // Indication wins when supported: properties with both NOTIFY and INDICATE get
                // ENABLE_INDICATION_VALUE when enabling.
                final boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                cccd.setValue(!op.mEnable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(cccd);
        }
    }

    /** The answer to the current operation of the link came. */
    private void onOpDone(Link link, int type, UUID characteristicUuid, byte[] value, int status) {
        final GattOp op = link.mCurrent;
        // An answer counts only for a link still mapped, with an operation running, of the same
        // type and on the same characteristic UUID; anything else is logged and dropped.
        if (mLinks.get(link.mAddress) != link || op == null || op.mType != type
                || !op.mCharacteristic.getUuid().equals(characteristicUuid)) {
            Log.w(DTAG, "Unexpected GATT answer " + type + " on " + characteristicUuid + " - " + this);
            return;
        }
        // Cancel the timeout, free the slot, report, and only then start the next operation.
        mHandler.removeCallbacks(op.mTimeout);
        link.mCurrent = null;
        report(link, op, value, status);
        runNext(link);
    }

    private void onTimeout(Link link, GattOp op) {
        // The timeout applies only if this operation is still the running one.
        if (link.mCurrent != op) {
            return;
        }
        Log.w(DTAG, "No answer to GATT operation " + op.mType + " on " + op.mCharacteristic.getUuid() + " - " + this);
        link.mCurrent = null;
        // A read timeout is reported as onReadFailed with GATT_FAILURE, while a write or
        // notification timeout goes to onWriteTimeout.
        if (mListener != null) {
            final BleDevice device = getBleDevice(link.mAddress);
            if (op.mType == GattOp.READ) {
                mListener.onReadFailed(device, op.mCharacteristic, BluetoothGatt.GATT_FAILURE);
            } else {
                if (op.mType == GattOp.WRITE) {
                    // The characteristic gets the value that was to be written before the listener
                    // sees it.
                    op.mCharacteristic.setValue(op.mValue);
                }
                mListener.onWriteTimeout(device, op.mCharacteristic);
            }
        }
        // The queue goes on even when no listener is set.
        runNext(link);
    }

    private void report(Link link, GattOp op, byte[] value, int status) {
        final BleDeviceControllerCB listener = mListener;
        final BluetoothGattCharacteristic characteristic = op.mCharacteristic;
        // With no listener the outcome is dropped, but the operation is still over and the queue
        // moves on.
        if (listener == null) {
            return;
        }
        final BleDevice device = getBleDevice(link.mAddress);
        final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
        switch (op.mType) {
            case GattOp.WRITE:
                // Set on both outcomes, so onWriteResponse and onWriteFailed see the value that
                // was sent.
                characteristic.setValue(op.mValue);
                if (ok) {
                    listener.onWriteResponse(device, characteristic);
                } else {
                    listener.onWriteFailed(device, characteristic, status);
                }
                break;
            case GattOp.READ:
                if (ok) {
                    // Only a successful read puts the received bytes into the characteristic.
                    characteristic.setValue(value);
                    listener.onReadResponse(device, characteristic);
                } else {
                    listener.onReadFailed(device, characteristic, status);
                }
                break;
            default:
                // Notification changes are only logged; the listener gets no event for them.
                Log.i(DTAG, "Notification " + (op.mEnable ? "on" : "off") + " for " + characteristic.getUuid()
                        + " of " + link.mAddress + ": " + status + " - " + this);
        }
    }

    private void onLinkUp(Link link, BluetoothGatt gatt) {
        Log.i(DTAG, "Link up with " + link.mAddress + ", discovering services - " + this);
        // If discovery cannot start, the link is taken down with GATT_FAILURE and, still
        // connecting, reported as onConnectionFailed.
        if (!gatt.discoverServices()) {
            onLinkDown(link, BluetoothGatt.GATT_FAILURE);
        }
    }

    private void onServicesDiscovered(Link link, BluetoothGatt gatt, int status) {
        // Failed discovery ends the link; if the MTU request is refused the link is ready at once
        // with MTU_DEFAULT, otherwise readiness waits for onMtuChanged.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onLinkDown(link, status);
        } else if (!gatt.requestMtu(MTU_REQUEST)) {
            onReady(link);
        }
    }

    /**
     * A failed exchange keeps the previous MTU.
     */
    private void onMtuChanged(Link link, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            link.mMtu = mtu;
        }
        // onConnected is sent only once: an MTU change on a link already connected just updates
        // mMtu.
        if (link.mState == STATE_CONNECTING) {
            onReady(link);
        }
    }

    private void onReady(Link link) {
        // From here on submit accepts operations for this address.
        link.mState = STATE_CONNECTED;
        Log.i(DTAG, "Connected to " + link.mAddress + " (MTU " + link.mMtu + ") - " + this);
        if (isVibrate) {
            vibrate();
        }
        if (mListener != null) {
            mListener.onConnected(getBleDevice(link.mAddress));
        }
    }

    /** The link went down or could not come up. */
    private void onLinkDown(Link link, int status) {
        final String address = link.mAddress;
        // Decides the event: a link lost after onReady gives onDisconnected, one that never got
        // there gives onConnectionFailed.
        final boolean wasConnected = link.mState == STATE_CONNECTED;
        Log.i(DTAG, "Link down with " + address + " status " + status + " - " + this);
        // Removed before the listener runs, so the BleDevice it gets reads as not connected and
        // late callbacks of this link are dropped.
        mLinks.remove(address);
        link.clear();
        link.mGatt.close();
        if (mListener != null) {
            final BleDevice device = getBleDevice(address);
            if (wasConnected) {
                mListener.onDisconnected(device);
            } else {
                mListener.onConnectionFailed(device);
            }
        }
        // Only a link that had been ready is reconnected; a failed attempt is not retried, and an
        // address taken off the list is not reconnected.
        if (wasConnected && isAutoReconnect && mAddresses.contains(address)) {
            mReconnecting.add(address);
            mHandler.postDelayed(() -> {
                // After the delay it connects only if the address was not cancelled, no new link
                // was opened meanwhile and Bluetooth is on; remove returning true makes each
                // scheduled reconnect act at most once.
                if (mReconnecting.remove(address) && !mLinks.containsKey(address) && BleManager.isBTEnabled()) {
                    Log.i(DTAG, "Reconnecting to " + address + " - " + this);
                    connect(address);
                }
            }, RECONNECT_DELAY_MS);
        }
    }

    private void vibrate() {
        final Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        // From API 26 a one-shot VibrationEffect is used; older versions take the length in
        // milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    /**
     * One queued GATT operation.
     */
    private static final class GattOp {
        static final int READ = 0;
        static final int WRITE = 1;
        /**
         * NOTIFY covers both enabling and disabling, told apart by mEnable.
         */
        static final int NOTIFY = 2;

        final int mType;
        final BluetoothGattCharacteristic mCharacteristic;
        /**
         * A private copy of the bytes to write; null for READ and NOTIFY.
         */
        final byte[] mValue;
        final boolean mEnable;
        /**
         * Set in runNext when the operation starts, and never for one that is refused.
         */
        Runnable mTimeout = null;

        GattOp(int type, BluetoothGattCharacteristic characteristic, byte[] value, boolean enable) {
            mType = type;
            mCharacteristic = characteristic;
            mValue = value;
            mEnable = enable;
        }
    }

    /**
     * One connection attempt to a device and its operation queue. It is also the GATT callback of
     * that connection: the callbacks come on a binder thread and are handled on the main thread,
     * where a link no longer current is ignored.
     */
    private final class Link extends BluetoothGattCallback {
        final String mAddress;
        /**
         * Operations waiting their turn; mCurrent is the one started and awaiting its answer.
         */
        final ArrayDeque<GattOp> mOps = new ArrayDeque<>();
        BluetoothGatt mGatt = null;
        GattOp mCurrent = null;
        int mState = STATE_CONNECTING;
        int mMtu = MTU_DEFAULT;

        Link(String address) {
            mAddress = address;
        }

        /**
         * Cancels the running timeout and empties the queue without telling the listener.
         */
        void clear() {
            if (mCurrent != null) {
                mHandler.removeCallbacks(mCurrent.mTimeout);
                mCurrent = null;
            }
            mOps.clear();
        }

        /**
         * The check runs on the main thread when the task runs, not when it is posted, so a
         * callback queued before the link was removed is still dropped.
         */
        private void post(Runnable task) {
            mHandler.post(() -> {
                if (mLinks.get(mAddress) == this) {
                    task.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> {
                // Success with a connected state starts discovery; a disconnected state or any
                // error status ends the link, and other states are ignored.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    onLinkUp(this, gatt);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    onLinkDown(this, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> BleDeviceController.this.onServicesDiscovered(this, gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(() -> BleDeviceController.this.onMtuChanged(this, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the UUID is carried to the main thread, where it is matched against the running
            // operation.
            final UUID uuid = characteristic.getUuid();
            post(() -> onOpDone(this, GattOp.WRITE, uuid, null, status));
        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            final UUID uuid = characteristic.getUuid();
            // The received bytes travel with the task and are put into the characteristic only in
            // report.
            post(() -> onOpDone(this, GattOp.READ, uuid, value, status));
        }

        /** Before API 33: the value is in the characteristic. */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is copied at once, as the characteristic object can be overwritten before
            // the main thread runs; a null value becomes an empty array.
            onCharacteristicRead(gatt, characteristic, copyOf(characteristic.getValue()), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor's characteristic UUID is what onOpDone matches against the running
            // NOTIFY operation.
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            post(() -> onOpDone(this, GattOp.NOTIFY, uuid, null, status));
        }

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            post(() -> {
                if (mListener != null) {
                    // The value is set back here, as later notifications reuse the characteristic.
                    characteristic.setValue(value);
                    mListener.onCharacteristicChanged(getBleDevice(mAddress), characteristic);
                }
            });
        }

        /** Before API 33: the value is in the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Copied for the same reason as in the read callback above.
            onCharacteristicChanged(gatt, characteristic, copyOf(characteristic.getValue()));
        }

        private byte[] copyOf(byte[] value) {
            return (value != null) ? Arrays.copyOf(value, value.length) : new byte[0];
        }
    }
}

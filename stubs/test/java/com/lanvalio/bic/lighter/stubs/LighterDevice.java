package com.lanvalio.bic.lighter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvalio.bic.lighter.bluetooth.Factory;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the lighter, a Bluetooth LE device that cannot be had here (test scope), built on
 * Robolectric's BLE shadows. Made of: this class (the radio: advertising, connections, the list
 * of GATT services), LighterLink (one GATT connection of the app) and one LighterService per GATT
 * service; LighterCommandService is the command service of bluetooth/Factory, with the lighter's
 * state (clock, battery, stored activity, LED).
 * <p>
 * While on and not connected, it advertises every {@link #ADVERTISE_INTERVAL_MS} to the app's
 * running scans that match (the discovery service UUID of Factory, its name, its RSSI). It
 * accepts each connectGatt the app makes to its address; one made while it is off is connected
 * when it comes on, or fails with status 133 after {@link #CONNECT_TIMEOUT_MS}, as the stack does.
 * Its events are posted to the main looper: the test runs them with the looper's idle/idleFor.
 */
public final class LighterDevice {

    public static final long ADVERTISE_INTERVAL_MS = 1000;
    public static final long CONNECT_TIMEOUT_MS = 30000;

    private final String mAddress;
    private final String mName;
    private final int mRssi;
    private final BluetoothDevice mDevice;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final LighterCommandService mCommands = new LighterCommandService();
    private final LighterUpdateService mUpdate = new LighterUpdateService(this);
    private final List<LighterService> mServices = new ArrayList<>();
    private final Map<UUID, LighterService> mServiceByUuid = new HashMap<>();
    /** Links connecting or up. */
    private final List<LighterLink> mLinks = new ArrayList<>();
    /** Links asked for while off. */
    private final List<LighterLink> mPending = new ArrayList<>();
    private final Runnable mAdvertise = this::advertise;
    private boolean isOn = false;

    /**
     * @param name advertised name ("CML_" starts a mega lighter's); with the 128-bit service UUID
     *             it must fit the 31-byte advertisement: 8 characters at most.
     * @param rssi signal strength the app's scans see, in dBm.
     */
    public LighterDevice(String address, String name, int rssi) {
        mAddress = address;
        mName = name;
        mRssi = rssi;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onGattOpened);
        addService(mCommands);
        addService(mUpdate);
    }

    public String getAddress() {
        return mAddress;
    }

    /** The command service, with the lighter's state. */
    public LighterCommandService commands() {
        return mCommands;
    }

    /** The update service, with the lighter's firmware. */
    public LighterUpdateService update() {
        return mUpdate;
    }

    /** Adds a GATT service, offered to the connections made from now on. */
    public LighterDevice addService(LighterService service) {
        mServices.add(service);
        return this;
    }

    public LighterDevice powerOn() {
        isOn = true;
        for (LighterLink link : mPending) {
            link.connect();
        }
        mPending.clear();
        mMain.removeCallbacks(mAdvertise);
        mMain.post(mAdvertise);
        return this;
    }

    /** Stops advertising and drops the connections. */
    public void powerOff() {
        isOn = false;
        mMain.removeCallbacks(mAdvertise);
        disconnect();
    }

    /** Drops the connections (the link is lost); the lighter stays on. */
    public void disconnect() {
        for (LighterLink link : new ArrayList<>(mLinks)) {
            link.drop();
        }
    }

    /** The connections that are up. */
    public List<LighterLink> getLinks() {
        final List<LighterLink> up = new ArrayList<>();
        for (LighterLink link : mLinks) {
            if (link.isUp()) {
                up.add(link);
            }
        }
        return up;
    }

    void onLinkDown(LighterLink link) {
        mLinks.remove(link);
    }

    void onWrite(LighterLink link, BluetoothGattCharacteristic characteristic) {
        final LighterService service = mServiceByUuid.get(characteristic.getService().getUuid());
        if (service != null) {
            service.onWrite(link, characteristic);
        }
    }

    void onNotify(LighterLink link, BluetoothGattCharacteristic characteristic, boolean enabled) {
        final LighterService service = mServiceByUuid.get(characteristic.getService().getUuid());
        if (service != null) {
            service.onNotify(link, characteristic, enabled);
        }
    }

    /** The app opened a GATT client to this lighter (inside its connectGatt call). */
    private void onGattOpened(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final LighterLink link = new LighterLink(this, gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        for (LighterService service : mServices) {
            final BluetoothGattService gattService = service.create(link);
            mServiceByUuid.put(gattService.getUuid(), service);
            shadow.addDiscoverableService(gattService);
            for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        mLinks.add(link);
        accept(link);
    }

    /** Connects the link now when on, else when it comes on or fails it after the timeout. */
    void accept(LighterLink link) {
        if (isOn) {
            link.connect();
            return;
        }
        mPending.add(link);
        mMain.postDelayed(() -> {
            if (mPending.remove(link)) {
                mLinks.remove(link);
                link.fail();
            }
        }, CONNECT_TIMEOUT_MS);
    }

    boolean isOn() {
        return isOn;
    }

    private void advertise() {
        if (!isOn) {
            return;
        }
        // A client the app closed without disconnecting is gone too.
        mLinks.removeIf(link -> !mPending.contains(link) && shadowOf(link.getGatt()).isClosed());
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mLinks.isEmpty() && adapter.isEnabled()) {
            final ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()),
                    mRssi, SystemClock.elapsedRealtimeNanos());
            final ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        mMain.postDelayed(mAdvertise, ADVERTISE_INTERVAL_MS);
    }

    /** Flags, the complete list of 128-bit service UUIDs (the discovery one), the complete name. */
    private byte[] advertisement() {
        final UUID service = UUID.fromString(Factory.getSettings().getDiscoverServices().get(0));
        final byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
        final ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 2).put((byte) ScanRecord.DATA_TYPE_FLAGS).put((byte) 0x06);
        ad.put((byte) 17).put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ad.put((byte) (1 + name.length)).put((byte) ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE).put(name);
        return ad.array();
    }
}

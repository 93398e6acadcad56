package com.lanvalio.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import com.lanvalio.appkit.core.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Bluetooth LE entry point: adapter state and scans.
 * <p>
 * Listeners registered with {@link #register(BleEventListener)} hear the adapter going on and off
 * (ACTION_STATE_CHANGED). A scan started with {@link #startScan(BleEventListener, List, int)}
 * looks for devices advertising one of the service UUIDs, drops results weaker than the RSSI
 * threshold and reports each device once to its listener.
 */
public final class BleManager {

    private static final String DTAG = "BleManager";

    private static BleManager sInstance = null;

    private static final Set<BleEventListener> sListeners = new CopyOnWriteArraySet<>();

    /** Running scans, by the listener that started them. */
    private final Map<BleEventListener, Scan> mScans = new HashMap<>();

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.i(DTAG, "Adapter state " + state);
            if (state == BluetoothAdapter.STATE_ON) {
                for (BleEventListener l : sListeners) {
                    l.onBTEnabled();
                }
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // The adapter drops every scan when it goes off.
                synchronized (mScans) {
                    mScans.clear();
                }
                for (BleEventListener l : sListeners) {
                    l.onBTDisabled();
                }
            }
        }
    };

    private BleManager(Context context) {
        context.registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * A new instance starts with no listener.
     */
    public static synchronized BleManager getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sListeners.clear();
            sInstance = new BleManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public static boolean isBTEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void register(@NonNull BleEventListener listener) {
        sListeners.add(listener);
    }

    public static void unregister(@NonNull BleEventListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Starts (or restarts) the scan of the listener.
     *
     * @param serviceIds service UUID strings, any of which a device must advertise.
     * @param rssi       the weakest signal (dBm) a result may have.
     * @return {@code false} when Bluetooth is off.
     */
    public boolean startScan(@NonNull BleEventListener listener, @NonNull List<String> serviceIds, int rssi) {
        final BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            Log.w(DTAG, "Scan not started, Bluetooth is off");
            return false;
        }
        stopScan(listener);

        final List<ScanFilter> filters = new ArrayList<>();
        for (String id : serviceIds) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(id)).build());
        }
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        final Scan scan = new Scan(listener, rssi);
        synchronized (mScans) {
            mScans.put(listener, scan);
        }
        Log.i(DTAG, "Start scan for " + serviceIds + " from " + rssi + " dBm");
        scanner.startScan(filters, settings, scan);
        return true;
    }

    public void stopScan(@NonNull BleEventListener listener) {
        final Scan scan;
        synchronized (mScans) {
            scan = mScans.remove(listener);
        }
        final BluetoothLeScanner scanner = getScanner();
        // A scanner only exists while the adapter is on, and the adapter ends all scans when off.
        if (scan != null && scanner != null) {
            Log.i(DTAG, "Stop scan");
            scanner.stopScan(scan);
        }
    }

    private static BluetoothLeScanner getScanner() {
        return isBTEnabled() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
    }

    /**
     * One running scan: reports each device once, and only from the RSSI threshold up.
     */
    private final class Scan extends ScanCallback {
        private final BleEventListener mListener;
        private final int mRssi;
        private final Set<String> mSeen = new HashSet<>();

        Scan(BleEventListener listener, int rssi) {
            mListener = listener;
            mRssi = rssi;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            // A result may still arrive for a scan that was stopped or restarted.
            synchronized (mScans) {
                if (mScans.get(mListener) != this) {
                    return;
                }
            }
            if (result.getRssi() < mRssi || !mSeen.add(device.getAddress())) {
                return;
            }
            final ScanRecord record = result.getScanRecord();
            final String name = (record != null && record.getDeviceName() != null)
                    ? record.getDeviceName() : device.getName();
            final BleDevice found = new BleDevice(device.getAddress(), name, false);
            Log.i(DTAG, "Discovered " + found + " at " + result.getRssi() + " dBm");
            if (!mListener.onDeviceDiscovered(found)) {
                stopScan(mListener);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(DTAG, "Scan failed: " + errorCode);
            synchronized (mScans) {
                mScans.remove(mListener);
            }
        }
    }
}

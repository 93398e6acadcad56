/*
 * Base fragment that drives one BIC device over BLE: it keeps a device controller and the BLE
 * manager, shows a discovering overlay and a location permission view, and sends controller events
 * either to a forwarding callback or to overridable hook methods. onCreate gets the manager, reads
 * back a saved MAC address and builds the controller. onViewCreated binds the two views. Once
 * permission is granted, onResume registers the listeners and picks one start path: Bluetooth-off
 * overlay, defer to the forwarder, report an existing or pending connection, connect to a set
 * address, or scan. Connection opens are posted on a shared Handler so later close, reset or
 * address changes can cancel an open still queued.
 */
package com.lanvalio.bic.lighter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.view.BleDiscovering;
import com.lanvalio.bic.lighter.view.BleLocationPermission;
import com.lanvalio.ble.bic.BicBleSettings;
import com.lanvalio.ble.bic.BicDeviceController;
import com.lanvalio.ble.bic.BicDeviceControllerCB;
import com.lanvalio.ble.bic.LedBlinkParams;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleEventListener;
import com.lanvalio.ble.core.BleManager;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * BIC discovered devices UI base fragment.
 */
public abstract class UIBicDeviceBle extends UIBase {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String DTAG = "UIBicDeviceBle";

    /** MAC address of the device to discover. */
    private String mMacAddress = null;

    /**
     * Built once in onCreate and not null after it; every connect, send and read call goes through
     * it.
     */
    private BicDeviceController mDeviceController = null;

    /**
     * Taken from BleManager.getInstance in onCreate; only used here to start and stop scanning,
     * while register, unregister and isBTEnabled are static calls.
     */
    private BleManager mBleManager = null;

    /**
     * None connected device side.
     */
    private boolean isForDiscovering = true;

    /**
     * Made with the no-argument constructor, so it runs posts on the looper of the thread that
     * builds the fragment; only openConnections posts to it, and the other connection methods
     * clear it.
     */
    private final Handler mConnectionHandler = new Handler();

    /**
     * Flag for Location permission not granted.
     */
    private boolean mLocationNotGranted = false;

    /**
     * Next/forwarding controller callbacks.<br>
     * It is used when using a sub-fragment of this (base) fragment.  In case the forwarding callback
     * is null and in that case the existing device controller callbacks are applied.
     */
    private BicDeviceControllerCB mForwardingControllerCB = null;

    /**
     * Location permission controller.
     */
    private BleLocationPermission mPermissionController = null;

    /**
     * Scan/connect/disconnect controller/overlay.
     */
    private BleDiscovering mBleDiscovering = null;

    /**
     * Callbacks from the underlying capabilities to allow BIC device calls)
     */
    private final BleEventListener mBleEventListener = new BleEventListener() {
        @Override
        public boolean onDeviceDiscovered(BleDevice bleDevice) {
            // The hook's boolean is handed back to BleManager unchanged; the default hook returns
            // true.
            return UIBicDeviceBle.this.onDeviceDiscovered(bleDevice);
        }
    };

    /**
     * Callbacks from the underlying capabilities to allow BIC device calls)
     */
    private final BicDeviceControllerCB mDeviceControllerCB = new BicDeviceControllerCB() {

        // Every callback below, except onBTDisabled, goes to mForwardingControllerCB when one is
        // set and otherwise to this fragment's hook; the start of discovery maps to
        // onDeviceConnecting.
        @Override public void onDiscoverStarted() {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onDiscoverStarted();
            }
            else {
                onDeviceConnecting();
            }
        }
        @Override public void onBTEnabled() {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onBTEnabled();
            }
            else {
                UIBicDeviceBle.this.onBTEnabled();
            }
        }
        // Never forwarded, so even with a forwarder set the overlay switches to Bluetooth-off and
        // connections close.
        @Override public void onBTDisabled() {
            UIBicDeviceBle.this.onBTDisabled();
        }

        @Override public void onConnected(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onConnected(bleDevice);
            }
            else {
                UIBicDeviceBle.this.onDeviceConnected(bleDevice);
            }
        }
        @Override public void onDisconnected(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onDisconnected(bleDevice);
            }
            else {
                UIBicDeviceBle.this.onDeviceDisconnected(bleDevice);
            }
        }
        @Override public void onConnectionFailed(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onConnectionFailed(bleDevice);
            }
            else {
                UIBicDeviceBle.this.onDeviceConnectionFailed(bleDevice);
            }
        }

        @Override public void onTimeSent(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onTimeSent(bleDevice);
            }
            else {
                UIBicDeviceBle.this.onDeviceTimeSent(bleDevice);
            }
        }

        @Override public void onTimeFailed(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onTimeFailed(bleDevice);
            }
            else {
                UIBicDeviceBle.this.onDeviceTimeFailed(bleDevice);
            }
        }

        @Override public void onBlinkStarted(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onBlinkStarted(bleDevice);
            }
            else {
                onDeviceBlinkStarted(bleDevice);
            }
        }
        @Override public void onBlinkEnded(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onBlinkEnded(bleDevice);
            }
            else {
                onDeviceBlinkEnded(bleDevice);
            }
        }

        @Override public void onBatteryStatus(BleDevice bleDevice, int voltage, int temperature, int percent, boolean isCharging) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onBatteryStatus(bleDevice, voltage, temperature, percent, isCharging);
            }
            else {
                UIBicDeviceBle.this.onDeviceBatteryStatus(bleDevice, voltage, temperature, percent, isCharging);
            }
        }
        @Override public void onBatteryStatusInvalid(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onBatteryStatusInvalid(bleDevice);
            }
            else {
                UIBicDeviceBle.this.onDeviceBatteryStatusInvalid(bleDevice);
            }
        }
        @Override public void onBatteryStatusFailed(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onBatteryStatusFailed(bleDevice);
            }
            else {
                UIBicDeviceBle.this.onDeviceBatteryStatusFailed(bleDevice);
            }
        }

        // The four activity stream callbacks have no local hook; with no forwarder set, these
        // events are dropped.
        @Override public void onActivityStreamStarted(BleDevice bleDevice, long start, int count) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onActivityStreamStarted(bleDevice, start, count);
            }
        }
        @Override public void onActivityStreamData(BleDevice bleDevice, byte[] activityData) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onActivityStreamData(bleDevice, activityData);
            }
        }
        @Override public void onActivityStreamEnded(BleDevice bleDevice) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onActivityStreamEnded(bleDevice);
            }
        }
        @Override public void onActivityStreamFailed(BleDevice bleDevice, int error) {
            if (null != mForwardingControllerCB) {
                mForwardingControllerCB.onActivityStreamFailed(bleDevice, error);
            }
        }
    };

/*
 *****************************
 *   Start of overridden     *
 *     Methods               *
 *****************************
 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller gets the simple class name of the concrete subclass as owner, so each
        // subclass builds a controller under its own name.
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        Context context = requireContext();

        mBleManager = BleManager.getInstance(context);

        // Restoring only when no address is set keeps an address given through setMacAddress
        // before onCreate; with no saved state the address stays null and the controller is built
        // without one.
        if ((null == mMacAddress) && (null != savedInstanceState)) {
            restoreSavedKeys();
        }

        // The null check means an existing controller is kept; the address it gets is whatever
        // mMacAddress holds at this point, possibly null.
        if (null == mDeviceController) {
            mDeviceController = Factory.builder(context)
                                       .setOwner(getClass().getSimpleName())
                                       .setAddress(mMacAddress)
                                       .build();
        }
    }

    @Override
    public void onViewCreated (@Nonnull View view, Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");
        // The device name comes from the subclass resource and is given to both views, so both
        // show the same name.
        String bic_device = view.getContext().getString(getDeviceNameRes());

        // Both ids come from the subclass and the views are used later without null checks, so the
        // layout must contain both.
        mPermissionController = view.findViewById(getPermissionControllerId());
        mPermissionController.setDeviceName(bic_device).setFragment(this);

        mBleDiscovering = view.findViewById(getDiscoveringId());
        mBleDiscovering.setTitle(getDiscoveringTitleRes())
                       .setDeviceName(bic_device)
                       .setFragment(this)
                       .offsetStatusBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");

        // When request returns false, nothing is registered and no scan or connection starts until
        // a later onResume; hasLocationNotGranted exposes this state.
        mLocationNotGranted = !mPermissionController.request();
        if (mLocationNotGranted) {
            Log.i(DTAG, "Location permission not yet granted");
            return;
        }

        // Listeners are attached before the choice below so that callbacks caused by
        // openConnections or startScan reach this fragment.
        BleManager.register(mBleEventListener);
        mDeviceController.setListener(mDeviceControllerCB).onResume();

        // The checks run in a fixed order: Bluetooth off, forwarder set, connected, connecting,
        // address set, then scan. For example, with Bluetooth on, no forwarder and mMacAddress
        // empty, all the address checks fail and startDiscover runs.
        if (!BleManager.isBTEnabled()) {
            mBleDiscovering.setBtAdapterEnabled(false).expand();
        }
        else if (null != mForwardingControllerCB) {
            Log.i(DTAG, "Connection ops handled by forwarding controller...");
        }
        else if (isConnected()) {
            Log.i(DTAG, "Already connected...");
            // Reports an existing connection through the same hook as a new one, so the overlay is
            // hidden again.
            onDeviceConnected(mDeviceController.getBleDevice(mMacAddress));
        }
        else if (isConnecting()) {
            Log.i(DTAG, "Already connecting...");
            onDeviceConnecting();
        }
        else if ((null != mMacAddress) && (!mMacAddress.isEmpty())) {
            Log.i(DTAG, "Mac address is configured - opening connection...");
            // The overlay mode follows isForDiscovering, which setDisplayConnecting may have set
            // before the view existed.
            mBleDiscovering.setBtAdapterEnabled(true).setForDeviceDiscovering(isForDiscovering).expand();
            openConnections();
        }
        else {
            startDiscover();
        }
    }

    @Override
    public void onSaveInstanceState(@Nonnull Bundle outState) {
        Log.i(DTAG, "onSaveInstanceState()");

        // Only a non-null address is stored, under the key restoreSavedKeys reads; an empty string
        // is stored and restored as it is.
        if (null != mMacAddress) {
            putString("com.lanvalio.bic.ble.address", mMacAddress);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        // Teardown order: stop scan events, drop any queued open so it cannot run on a destroyed
        // controller, detach the callback, then destroy the controller.
        BleManager.unregister(mBleEventListener);
        mConnectionHandler.removeCallbacksAndMessages(null);
        mDeviceController.setListener(null).onDestroy();
        super.onDestroy();
    }

/*
 *****************************
 *   End of overridden       *
 *     Methods               *
 *****************************
 */

    /**
     * Defines the overlay title/text.
     *
     * @return The string resource id.
     */
    abstract int getDiscoveringTitleRes();

    /**
     * Defines the ::BicBleSettings
     * @return THe discovery settings.
     */
    abstract BicBleSettings getSettings();

    /**
     * @return The discovering overlay layout id.
     */
    abstract int getDiscoveringId();

    /**
     * Defines the location permission controller view.
     *
     * @return The view resource id.
     */
    abstract int getPermissionControllerId();

    /**
     * Defines the BIC device name.
     *
     * @return The string resource id.
     */
    abstract int getDeviceNameRes();

    /**
     * Check if location permission is granted.
     *
     * @return {@code true} if reminder for granting location permission is displayed.
     */
    final boolean hasLocationNotGranted() { return mLocationNotGranted; }

    /**
     * This method and the other overlay helpers except setDisplayConnecting need onViewCreated to
     * have run, since mBleDiscovering is null before then.
     */
    final void hideDiscovering() {
        mBleDiscovering.hide();
    }

    final void showDiscovering() {
        mBleDiscovering.expand();
    }

    /**
     * Safe to call before the view exists: the value is kept in isForDiscovering and applied to
     * the overlay in onResume when an address is set.
     */
    final void setDisplayConnecting(boolean isDisplay) {
        isForDiscovering = !isDisplay;
        if (null != mBleDiscovering) {
            mBleDiscovering.setForDeviceDiscovering(!isDisplay);
        }
    }

    final boolean hasDiscoveringExpanded() {
        return mBleDiscovering.isExpanded();
    }

    final boolean hasBtDisabled() { return !BleManager.isBTEnabled(); }

    /**
     * The synchronized methods all lock on the fragment instance, so they exclude each other but
     * not the unsynchronized ones.
     */
    final synchronized void setAutoReconnect(boolean flag) {
        mDeviceController.setAutoReconnect(flag);
    }

    /**
     * Cancels any queued open and closes current connections before switching, so the old address
     * is not reopened; it does not open the new one, and openConnections must be called for that.
     */
    final synchronized void setMacAddress(String macAddress) {
        mConnectionHandler.removeCallbacksAndMessages(null);
        mDeviceController.closeConnections();
        mMacAddress = macAddress;
        mDeviceController.setMacAddress(macAddress);
    }

    final boolean isConnected(String macAddress) {
        return mDeviceController.isConnected(macAddress);
    }

    /**
     * Removing earlier posts first folds repeated calls into one open, which runs later on the
     * handler's looper and outside this lock.
     */
    final synchronized void openConnections() {
        mConnectionHandler.removeCallbacksAndMessages(null);
        mConnectionHandler.post(new Runnable() {
            @Override
            public void run() {
                mDeviceController.openConnections();
            }
        });
    }

    /**
     * The queued open is removed before closing; otherwise a pending post could reopen connections
     * right after this close.
     */
    final synchronized void closeConnections() {
        mConnectionHandler.removeCallbacksAndMessages(null);
        mDeviceController.closeConnections();
    }

    final synchronized void resetController() {
        mConnectionHandler.removeCallbacksAndMessages(null);
        mDeviceController.resetController();
    }

    final synchronized void closeConnection(BicDeviceWrapper device) {
        closeConnection(device.getAddress());
    }
    final synchronized void closeConnection(BleDevice device) {
        closeConnection(device.getAddress());
    }
    /**
     * Unlike closeConnections, this neither touches the handler nor cancels a queued open.
     */
    final synchronized void closeConnection(String macAddress) {
        mDeviceController.closeConnection(macAddress);
    }

    final boolean isConnected(BicDeviceWrapper device) {
        return isConnected(device.getAddress());
    }

    /**
     * Uses the same listener passed to startScan in startDiscover.
     */
    final void stopDiscover() {
        mBleManager.stopScan(mBleEventListener);
    }

    /**
     * The send and read methods return the controller's boolean as is; their results come back
     * through the matching controller callbacks.
     */
    final synchronized boolean sendTime(BicDeviceWrapper device) {
        return mDeviceController.sendTime(device.getAddress());
    }
    final synchronized boolean sendTime(BleDevice device) {
        return mDeviceController.sendTime(device.getAddress());
    }

    final synchronized boolean sendBlink(BicDeviceWrapper device, LedBlinkParams params) {
        return mDeviceController.sendBlink(device.getAddress(), params);
    }

    final synchronized boolean readBatteryStatus(BicDeviceWrapper device) {
        return mDeviceController.readBatteryStatus(device.getAddress());
    }
    final synchronized boolean readBatteryStatus(BleDevice device) {
        return mDeviceController.readBatteryStatus(device.getAddress());
    }


    /**
     * The default hooks below only log; they are called only while no forwarding callback is set,
     * and subclasses override them.
     */
    void onDeviceConnecting() {
        Log.i(DTAG, "Discover started...");
    }/*onDeviceConnecting()*/

    boolean onDeviceDiscovered(BleDevice bleDevice) {
        Log.i(DTAG, "Discovered " + bleDevice);
        return true;
    }/*onDeviceDiscovered()*/

    /**
     * An override that skips super leaves the discovering overlay shown after a connection.
     */
    void onDeviceConnected(BleDevice bleDevice) {
        Log.i(DTAG, "Connected " + bleDevice);
        if (mBleDiscovering.isExpanded()) {
            mBleDiscovering.hide();
        }
    }/*onDeviceConnected()*/

    void onDeviceDisconnected(BleDevice bleDevice) {
        Log.i(DTAG, "Disconnected " + bleDevice);
    }/*onDeviceDisconnected()*/

    void onDeviceConnectionFailed(BleDevice bleDevice) {
        Log.i(DTAG, "Connection failed " + bleDevice);
    }/*onDeviceConnectionFailed()*/

    void onDeviceTimeSent(BleDevice bleDevice) {
        Log.i(DTAG, "Time sent to " + bleDevice);
    }/*onDeviceTimeSent()*/

    void onDeviceTimeFailed(BleDevice bleDevice) {
        Log.i(DTAG, "Failed to send time to " + bleDevice);
    }/*onDeviceTimeFailed()*/

    void onDeviceBlinkStarted(BleDevice bleDevice) {
        Log.i(DTAG, "Blinking " + bleDevice);
    }/*onDeviceBlinkStarted()*/

    void onDeviceBlinkEnded(BleDevice bleDevice) {
        Log.i(DTAG, "Blinking end " + bleDevice);
    }/*onDeviceBlinkEnded()*/

    void onDeviceBatteryStatus(BleDevice bleDevice, int voltage, int temperature, int percent, boolean isCharging) {
        Log.i(DTAG, "Battery status received from " + bleDevice);
    }/*onDeviceBatteryStatus()*/

    void onDeviceBatteryStatusInvalid(BleDevice bleDevice) {
        Log.i(DTAG, "Battery status invalid received from " + bleDevice);
    }/*onDeviceBatteryStatusInvalid()*/

    void onDeviceBatteryStatusFailed(BleDevice bleDevice) {
        Log.i(DTAG, "Battery status failed from " + bleDevice);
    }/*onDeviceBatteryStatusFailed()*/

    /**
     * Returns the controller built in onCreate, null before onCreate runs.
     */
    final BicDeviceController getController() { return mDeviceController; }

    /**
     * A non-null callback takes over every controller event except Bluetooth-off and makes
     * onResume skip its connect and scan steps; null restores the local hooks.
     */
    final synchronized void setForwardingControllerCB(BicDeviceControllerCB controllerCB) {
        mForwardingControllerCB = controllerCB;
    }

    /**
     * @return {@code true} if a MAC address is supplied.
     */
    private boolean hasMacAddress() {
        // Null and empty both count as no address.
        return ((null != mMacAddress) && !mMacAddress.isEmpty());
    }

    /**
     * Slot called when BT adapter is disabled event.
     */
    private void onBTDisabled() {
        Log.i(DTAG, "BT adapter off...");

        // Also called when a forwarder is set, so the overlay appears over a subclass view.
        mBleDiscovering.setBtAdapterEnabled(false).expand();
        mDeviceController.closeConnections();
    }

    /**
     * Slot called when BT adapter is enabled event.
     */
    private void onBTEnabled() {
        Log.i(DTAG, "BT adapter on...");
        // Reached only without a forwarder; it sets the address on the controller again and opens
        // directly, not through the handler, so closeConnections cannot cancel this open.
        if (hasMacAddress()) {
            mDeviceController.setMacAddress(mMacAddress).openConnections();
        }
        else {
            startDiscover();
        }
    }

    /**
     * Start the BIC device discovering.<br>
     * Also update the UI.
     */
    private void startDiscover() {
        Log.i(DTAG, "Starting discover...");
        // Scan filters come from the subclass settings: the service ids to match and the signal
        // strength threshold.
        BicBleSettings settings = getSettings();
        int rssi = settings.getDiscoverRssi();
        List<String> serviceIds = settings.getDiscoverServices();
        mBleManager.startScan(mBleEventListener, serviceIds, rssi);
        mBleDiscovering.setBtAdapterEnabled(true).expand();
    }

    /**
     * Check if connected to MAC address.<br>
     *
     * @return {@code true} if connected.
     */
    private boolean isConnected() {
        // Without an address this is false, so onResume moves on to the next check.
        return (hasMacAddress() && mDeviceController.isConnected(mMacAddress));
    }/* isConnected() */

    /**
     * Check if connecting to MAC address.<br>
     *
     * @return {@code true} if connecting.
     */
    private boolean isConnecting() {
        return (hasMacAddress() && mDeviceController.isConnecting(mMacAddress));
    }/* isConnecting() */

    /**
     * Restore the saved keys.
     */
    private void restoreSavedKeys() {
        // Reads the value onSaveInstanceState stored under the same key; a missing key leaves the
        // address as returned by getString.
        mMacAddress = getString("com.lanvalio.bic.ble.address");
        Log.i(DTAG, "Restoring saved " + mMacAddress);
    }

}

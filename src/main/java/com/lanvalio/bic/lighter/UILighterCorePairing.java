/*
 * Shows the BLE lighters found during discovery in a list and pairs the one the user picks. Row
 * taps reach the private handlers through the entry listener: a blink request connects if needed
 * and then sends a blue blink, and a selection sends the time to the lighter. The base class's
 * connection, time and blink callbacks look the device up in the shared BicDevices list. Except
 * for the blink callbacks, they ignore any device other than the lighter stored in the
 * activity-scoped Session. A successful time send marks pairing done, stops discovery and hands
 * the lighter to the subclass through onLighterPaired.
 */
package com.lanvalio.bic.lighter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.view.HorizontalDividerItemDecoration;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.bic.lighter.bluetooth.BicDevices;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.bic.lighter.view.BicDeviceAdapter;
import com.lanvalio.bic.lighter.view.BicDeviceEntryListener;
import com.lanvalio.ble.bic.LedBlinkParams;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class UILighterCorePairing extends UIBicDeviceBle {
    /**
     * Single blink pattern for every blink sent from this screen: blue channel only, with duration
     * 15 as given to the builder.
     */
    private static final LedBlinkParams mBlinkParams = LedBlinkParams.builder()
            .withRed(false)
            .withGreen(false)
            .withBlue(true)
            .withDuration(15)
            .build();
    /**
     * Taken from the activity's ViewModelProvider in onCreate, so the chosen lighter is shared
     * with other fragments of the same activity; getLighter and setLighter dereference it and so
     * need onCreate to have run.
     */
    private Session mSession = null;
    /**
     * Backs both the adapter rows and every callback's lookup from a BleDevice to its wrapper, so
     * each event is applied to the same object the row displays.
     */
    private final BicDevices mDevices = new BicDevices();

    private View mView = null;

    /**
     * onBlink returns the result of onDeviceBlink, which is false when Bluetooth is off or an
     * immediate send fails.
     */
    private final BicDeviceEntryListener mDeviceEntryListener = new BicDeviceEntryListener() {
        @Override
        public boolean onBlink(final View view, final BicDeviceWrapper device) {
            return onDeviceBlink(device);
        }

        @Override
        public void onSelected(final View view, final BicDeviceWrapper device) {
            onDeviceSelected(device);
        }
    };
    /**
     * Created in onViewCreated; the discovery and device callbacks call it without a null check,
     * so they rely on the view having been created.
     */
    private BicDeviceAdapter mDeviceAdapter = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(getDTag(), "onCreate()");
        setAutoReconnect(true);

        mSession = new ViewModelProvider(requireActivity()).get(Session.class);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(getDTag(), "onCreateView()");
        mView = inflater.inflate(getMainLayout(), container, false);

        /* Set top margin to avoid overlapping with the status bar */
        final Toolbar toolbar = mView.findViewById(getToolbarId());
        offsetStatusBar(toolbar);

        return mView;
    }

    @Override
    public void onViewCreated(final @Nonnull View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext();

        Log.i(getTag(), "onViewCreated()");

        final Toolbar toolbar = view.findViewById(getToolbarId());

        toolbar.inflateMenu(R.menu.empty);
        toolbar.setTitle(getDiscoveringTitleRes());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Navigation.findNavController(view).popBackStack();
            }
        });

        // The adapter reads mDevices directly, so rows added later in onDeviceDiscovered appear
        // once notifyItemInserted is called.
        mDeviceAdapter = new BicDeviceAdapter(mDevices, mDeviceEntryListener);

        final RecyclerView view_devices = view.findViewById(getRecycleViewId());
        view_devices.setLayoutManager(new LinearLayoutManager(context));
        view_devices.setAdapter(mDeviceAdapter);
        view_devices.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
                .margin(0, 0)
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(getDTag(), "onResume()...");
        openConnections();
    }

    final View getMainContainer() {
        return mView;
    }

    @Override
    boolean onDeviceDiscovered(final BleDevice device) {
        Log.i(getDTag(), "Discovered " + device);

        // A row insertion is notified only when add reports true, so a device that is already
        // listed does not get a second row.
        final boolean added = mDevices.add(device);
        if (added) {
            mDeviceAdapter.notifyItemInserted(device);
        }

        /* Use generic devices discovering hiding on device discovered */
        hideDiscovering();
        return true;
    }

    @Override
    void onDeviceConnectionFailed(final BleDevice device) {
        final Optional<BicDeviceWrapper> device_opt = mDevices.get(device);
        if (!device_opt.isPresent()) {
            Log.w(getDTag(), "Connection failed on unknown " + device);
            return;
        }

        // Refreshes the stored wrapper from the incoming BleDevice; the returned wrapper is the
        // one compared with the session lighter and updated below.
        final BicDeviceWrapper latest = device_opt.get().updateFrom(device);

        // When no lighter is stored, getLighter returns null and the comparison fails, so every
        // event is ignored until a blink or selection stores one.
        if (!latest.equals(getLighter())) {
            /* Just notify a log but don't do anything */
            Log.w(getDTag(), "Received connection failed on not in use " + latest);
            return;
        }

        if (latest.isPaired()) {
            /* A paired lighter only ends a pending blink */
            Log.i(getDTag(), "Connection failed on paired " + latest);
            if (latest.hasBlinkConnecting()) {
                latest.setBlinkEnded();
                mDeviceAdapter.notifyItemChanged(latest);
            }
            return;
        }

        // Clearing both flags returns the row to idle; without this onDeviceSelected would keep
        // returning early with "Already Pairing" and the user could not retry.
        if (latest.hasPairingConnecting()) {
            latest.setPairingIdle()
                    .setBlinkEnded();

            mDeviceAdapter.notifyItemChanged(latest);
            return;
        }

        if (latest.hasBlinkConnecting()) {
            latest.setBlinkEnded();
            mDeviceAdapter.notifyItemChanged(latest);
            return;
        }

        Log.w(getDTag(), "Unhandled connection failed event on " + latest);
    }

    @Override
    void onDeviceConnected(final BleDevice device) {
        final Optional<BicDeviceWrapper> device_opt = mDevices.get(device);
        if (!device_opt.isPresent()) {
            Log.w(getDTag(), "Connected on unknown " + device);
            return;
        }

        final BicDeviceWrapper latest = device_opt.get().updateFrom(device);
        if (!latest.equals(getLighter())) {
            /* Just notify a log but don't do anything */
            Log.w(getDTag(), "Received connected on not in use " + latest);
            return;
        }

        // An already paired lighter is never paired again on connect; it only receives a blink
        // that was waiting for the connection.
        if (latest.isPaired()) {
            Log.i(getDTag(), "Connected to paired " + latest);
            if (latest.hasBlinkConnecting()) {
                sendBlink(latest, mBlinkParams);
            }
            return;
        }

        if (latest.hasPairingConnecting()) {
            // Pairing only sends the time; its outcome arrives in onDeviceTimeSent or
            // onDeviceTimeFailed.
            startLighterPairing(latest);
            return;
        }

        if (latest.hasBlinkConnecting()) {
            sendBlink(latest, mBlinkParams);
            return;
        }
        Log.w(getDTag(), "Unhandled connected event on " + latest);
    }

    @Override
    final void onDeviceTimeSent(final BleDevice device) {
        final Optional<BicDeviceWrapper> device_opt = mDevices.get(device);
        if (!device_opt.isPresent()) {
            Log.w(getDTag(), "Time sent on unknown device " + device);
            return;
        }

        // Unlike the connection callbacks, the wrapper is not refreshed from the BleDevice here.
        final BicDeviceWrapper latest = device_opt.get();
        if (!latest.equals(getLighter())) {
            /* Just notify a log but don't do anything */
            Log.w(getDTag(), "Received time sent on not in use " + latest);
            return;
        }

        Log.i(getDTag(), "Time sent to " + latest);
        notifyLighterPaired(mView, latest);
    }

    @Override
    final void onDeviceTimeFailed(final BleDevice device) {
        final Optional<BicDeviceWrapper> device_opt = mDevices.get(device);
        if (!device_opt.isPresent()) {
            Log.w(getDTag(), "Time failed on unknown device " + device);
            return;
        }

        final BicDeviceWrapper latest = device_opt.get();
        if (!latest.equals(getLighter())) {
            /* Just notify a log but don't do anything */
            Log.w(getDTag(), "Received time failed on not in use " + latest);
            return;
        }

        Log.i(getDTag(), "Failed to sent time to " + latest);

        // Clears the failed lighter's blink state and drops it from the session, so later events
        // for that device are ignored by the lighter check.
        resetPreviousLighter();
        setLighter(null);
    }

    @Override
    void onDeviceBlinkStarted(final BleDevice device) {
        final Optional<BicDeviceWrapper> device_opt = mDevices.get(device);
        if (!device_opt.isPresent()) {
            Log.w(getDTag(), "Blinking start on unknown device " + device);
            return;
        }

        // The blink callbacks skip the session lighter check, so any listed device's row reflects
        // its blink state.
        final BicDeviceWrapper latest = device_opt.get().setBlinkStarted();
        Log.i(getDTag(), "Blinking started for " + latest);

        mDeviceAdapter.notifyItemChanged(latest);
    }

    @Override
    void onDeviceBlinkEnded(final BleDevice device) {
        final Optional<BicDeviceWrapper> device_opt = mDevices.get(device);
        if (!device_opt.isPresent()) {
            Log.w(getDTag(), "Blinking ended on unknown device " + device);
            return;
        }

        final BicDeviceWrapper latest = device_opt.get().setBlinkEnded();
        Log.i(getDTag(), "Blinking ended for " + latest);

        mDeviceAdapter.notifyItemChanged(latest);
    }

    final Session getSession() {
        return mSession;
    }

    abstract String getDTag();

    /**
     * Called from notifyLighterPaired after the time was sent, with the view inflated in
     * onCreateView.
     */
    abstract void onLighterPaired(final View view, final BicDeviceWrapper device);

    abstract int getMainLayout();

    abstract int getToolbarId();

    abstract int getRecycleViewId();

    /**
     * Example for a lighter that is not yet connected: both connecting flags are set and a
     * connection is opened; onDeviceConnected then sees pairing connecting and sends the time, and
     * onDeviceTimeSent finishes through notifyLighterPaired.
     */
    private void onDeviceSelected(final BicDeviceWrapper device) {
        if (device.hasPairingConnecting()) {
            Log.i(getDTag(), "Already Pairing with " + device);
            return;
        }

        Log.i(getDTag(), "Pairing with " + device);
        /* Keep the address before resetting the previous lighter
         * and reassigning the selected one. */
        final String address = device.getAddress();
        resetPreviousLighter();
        setLighter(device);

        // An existing connection skips the connecting flags and sends the time right away.
        if (isConnected(address)) {
            startLighterPairing(device);
        } else {
            // The blink flag is set as well, so a connection failure or a switch to another
            // lighter also ends the pending blink on this row.
            device.setBlinkConnecting()
                    .setPairingConnecting();

            mDeviceAdapter.notifyItemChanged(device);
            setMacAddress(address);
            openConnections();
        }
    }

    /**
     * Any previously chosen lighter is reset and replaced first, so only one lighter is in use at
     * a time.
     */
    private boolean onDeviceBlink(final BicDeviceWrapper device) {
        Log.i(getDTag(), "Request to blink " + device);
        if (!BleManager.isBTEnabled()) {
            return false;
        }

        resetPreviousLighter();
        setLighter(device);

        // When a connection still has to be opened, the request counts as accepted and true is
        // returned; the blink itself is sent from onDeviceConnected.
        boolean blinking = true;

        if (isConnected(device)) {
            blinking = sendBlink(device, mBlinkParams);
            if (blinking) {
                device.setBlinkStarted();
            }
        } else {
            setMacAddress(device.getAddress());
            openConnections();
            device.setBlinkConnecting();
        }
        return blinking;
    }

    private void startLighterPairing(final BicDeviceWrapper device) {
        sendTime(device);
    }

    /**
     * Discovery is stopped and the row is updated before the subclass takes over, so no further
     * devices are added after pairing.
     */
    private void notifyLighterPaired(final View view, final BicDeviceWrapper device) {
        stopDiscover();

        device.setBlinkEnded()
                .setPairingDone();

        mDeviceAdapter.notifyItemChanged(device);
        onLighterPaired(view, device);
    }

    /**
     * Only a lighter that is waiting for or showing a blink is reset and disconnected; for
     * example, a lighter selected while disconnected has its blink flag set, so it is reset, while
     * a paired lighter with no blink keeps its connection.
     */
    private void resetPreviousLighter() {
        final BicDeviceWrapper prev = getLighter();
        if (prev == null) {
            return;
        }

        if (prev.hasBlinkConnecting() || prev.hasBlinkStarted()) {
            prev.setBlinkEnded()
                    .setPairingIdle();

            mDeviceAdapter.notifyItemChanged(prev);
            closeConnection(prev);
        }
    }

    /**
     * Passing null clears the session lighter.
     */
    private void setLighter(@Nullable final BicDeviceWrapper device) {
        mSession.setLighter(device);
    }

    private BicDeviceWrapper getLighter() {
        return mSession.getLighter();
    }
}

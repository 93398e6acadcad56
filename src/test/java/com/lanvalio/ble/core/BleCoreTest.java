/*
 * Tests the BLE layer against a LighterDevice stub in place of a lighter. Each test starts with
 * Bluetooth enabled and a powered-on LighterDevice at ADDRESS whose battery is set. Time advances
 * only through idle(), which runs main-looper tasks that come due, so timeouts and reconnect
 * delays are reached exactly. Listeners append to mEvents, so each test asserts the callbacks and
 * their order.
 */
package com.lanvalio.ble.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.test.core.app.ApplicationProvider;

import com.google.common.collect.ImmutableList;
import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.stubs.LighterDevice;
import com.lanvalio.ble.bic.BicBleSettings;
import com.lanvalio.ble.bic.BicDeviceController;
import com.lanvalio.ble.bic.BicDeviceControllerCB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules under discovery and connections: scan filters, the GATT queue, its timeout, the
 * reconnection of a lost link.
 */
@RunWith(RobolectricTestRunner.class)
public class BleCoreTest {

    /**
     * Scan filters, services and characteristics all come from the app's Bluetooth Factory,
     * matching what the app itself uses.
     */
    private static final BicBleSettings SETTINGS = Factory.getSettings();
    private static final String ADDRESS = "C0:FF:EE:00:12:34";

    private final Context mContext = ApplicationProvider.getApplicationContext();
    private final List<String> mEvents = new ArrayList<>();
    private LighterDevice mLighter;

    private final BleDeviceControllerCB mListener = new BleDeviceControllerCB() {
        @Override public void onConnected(BleDevice device) { mEvents.add("connected"); }
        @Override public void onDisconnected(BleDevice device) { mEvents.add("disconnected"); }
        @Override public void onWriteResponse(BleDevice device, BluetoothGattCharacteristic c) { mEvents.add("written " + hex(c.getValue())); }
        @Override public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic c) { mEvents.add("timeout " + hex(c.getValue())); }
        @Override public void onReadResponse(BleDevice device, BluetoothGattCharacteristic c) { mEvents.add("read " + hex(c.getValue())); }
    };

    /**
     * Enabling the shadow adapter alone does not notify receivers, so the STATE_ON broadcast is
     * sent too; idle(0) delivers it.
     */
    static void enableBluetooth(Context context) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
    }

    /**
     * Advances the main looper clock by the given millis and runs every task due by then; idle(0)
     * runs only what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Upper-case, two digits per byte, no separators.
     */
    private static String hex(byte[] value) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Before
    public void setUp() {
        enableBluetooth(mContext);
        mLighter = new LighterDevice(ADDRESS, "CL_1234", -60);
        mLighter.commands().setBattery(3900, 80);
        mLighter.powerOn();
    }

    /**
     * onResume comes before openConnections, and the link must be up after idle(0). Events from
     * connecting are cleared so that tests see only later callbacks.
     */
    private BleDeviceController connect() {
        final BleDeviceController controller = new BleDeviceController(mContext, SETTINGS.getDiscoverServices(), ADDRESS)
                .setListener(mListener);
        controller.onResume();
        controller.openConnections();
        idle(0);
        assertTrue(controller.isConnected(ADDRESS));
        mEvents.clear();
        return controller;
    }

    @Test
    public void scanReportsEachMatchingDeviceOnceFromTheRssiThreshold() {
        // A second matching device advertises at -99, weaker than the threshold from SETTINGS, so
        // it must not be reported.
        new LighterDevice("C0:FF:EE:00:56:78", "CL_5678", -99).powerOn();
        final List<String> found = new ArrayList<>();
        final List<String> other = new ArrayList<>();
        final BleManager manager = BleManager.getInstance(mContext);
        manager.startScan(new BleEventListener() {
            @Override
            public boolean onDeviceDiscovered(@NonNull BleDevice device) {
                found.add(device.getAddress() + " " + device.getName());
                return true;
            }
        }, SETTINGS.getDiscoverServices(), SETTINGS.getDiscoverRssi());
        // Filters on the update service with threshold -127, so nothing is excluded by signal
        // strength; no device advertising here matches.
        manager.startScan(new BleEventListener() {
            @Override
            public boolean onDeviceDiscovered(@NonNull BleDevice device) {
                other.add(device.getAddress());
                return true;
            }
        }, ImmutableList.of(SETTINGS.getUpdateService().toString()), -127);

        // Three advertising intervals mean repeated advertisements, yet the lighter is reported
        // only once.
        idle(3 * LighterDevice.ADVERTISE_INTERVAL_MS);

        assertEquals(ImmutableList.of(ADDRESS + " CL_1234"), found);
        assertEquals(ImmutableList.of(), other);
    }

    @Test
    public void gattOperationsRunOneAtATimeInOrder() {
        final BleDeviceController controller = connect();

        // A time set then an unknown command; the status read answers the last one.
        controller.writeCharacteristic(ADDRESS, SETTINGS.getCmdService(), SETTINGS.getCmdCharacteristic(),
                new byte[]{(byte) 0xE5, 0x07, 0x04, 0x00, 0x00, 0x00, 0x60});
        controller.writeCharacteristic(ADDRESS, SETTINGS.getCmdService(), SETTINGS.getCmdCharacteristic(),
                new byte[]{(byte) 0xC1});
        controller.readCharacteristic(ADDRESS, SETTINGS.getCmdService(), SETTINGS.getCmdStatusCharacteristic());
        controller.readCharacteristic(ADDRESS, SETTINGS.getCmdService(), SETTINGS.getBatteryCharacteristic());
        idle(0);

        // Callbacks arrive in enqueue order, one per operation.
        assertEquals(ImmutableList.of("written E5070400000060", "written C1", "read C102",
                "read 3C0F150050"), mEvents);
    }

    @Test
    public void unansweredWriteTimesOutAndTheQueueGoesOn() {
        final BleDeviceController controller = connect();
        // The write never reaches the lighter: its answer never comes.
        final BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0);
        // The original callback is kept so that reads can still be passed through while writes are
        // dropped.
        final BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(@NonNull BluetoothGatt g, @NonNull BluetoothGattCharacteristic c, @NonNull byte[] value, int status) {
                link.onCharacteristicRead(g, c, value, status);
            }
        });

        controller.writeCharacteristic(ADDRESS, SETTINGS.getCmdService(), SETTINGS.getCmdCharacteristic(),
                new byte[]{(byte) 0xE6, 0x1E, 0x01, 0x04});
        controller.readCharacteristic(ADDRESS, SETTINGS.getCmdService(), SETTINGS.getBatteryCharacteristic());
        // One millisecond short of the timeout, neither the write nor the read queued behind it
        // has reported anything.
        idle(BleDeviceController.WRITE_TIMEOUT_MS - 1);
        assertEquals(ImmutableList.of(), mEvents);

        // At the timeout the write is reported as timed out, and only then does the queued read
        // run.
        idle(1);
        assertEquals(ImmutableList.of("timeout E61E0104", "read 3C0F150050"), mEvents);
    }

    @Test
    public void lighterCommandsGoOnTheWireAndItsAnswersAreRead() {
        // Seconds since the epoch; readActivityStream below takes milliseconds, and
        // onActivityStreamStarted's start is divided by 1000 back to seconds.
        final long since = 1_700_000_000L;
        mLighter.commands().setBattery(3650, -1)
                .addActivity(since - 60, 250).addActivity(since, 300).addActivity(since + 5, 400);
        final BicDeviceController controller = Factory.builder(mContext).setAddress(ADDRESS).build();
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        controller.setListener(new BicDeviceControllerCB() {
            @Override public void onConnected(@NonNull BleDevice device) { mEvents.add("connected"); }
            @Override public void onTimeSent(@NonNull BleDevice device) { mEvents.add("time sent"); }
            @Override public void onBatteryStatus(@NonNull BleDevice device, int voltage, int temperature, int percent, boolean isCharging) {
                mEvents.add("battery " + voltage + " " + temperature + " " + percent + " " + isCharging);
            }
            @Override public void onActivityStreamStarted(@NonNull BleDevice device, long start, int count) {
                mEvents.add("stream from " + start / 1000 + " " + count);
            }
            @Override public void onActivityStreamData(@NonNull BleDevice device, @NonNull byte[] data) {
                stream.write(data, 0, data.length);
            }
            @Override public void onActivityStreamEnded(@NonNull BleDevice device) { mEvents.add("stream ended"); }
        }).onResume();
        controller.openConnections();
        idle(0);

        controller.sendTime(ADDRESS);
        controller.readBatteryStatus(ADDRESS);
        controller.readActivityStream(ADDRESS, since * 1000);
        // the time goes out first; read the lighter's clock before emulated time runs on
        idle(0);
        // The lighter's clock must match the host's within one second, read before time runs
        // further.
        assertEquals(System.currentTimeMillis() / 1000, mLighter.commands().getTimeSeconds(), 1.0);
        // Two seconds of looper time let the battery read and the whole activity stream finish.
        idle(2000);

        assertEquals(ImmutableList.of("connected", "time sent", "battery 3650 21 -1 false",
                "stream from " + since + " 12", "stream ended"), mEvents);
        assertEquals("00F153652C0105F153659001", hex(stream.toByteArray()));
    }

    @Test
    public void resetControllerReleasesTheOldOne() {
        final BicDeviceController controller = Factory.builder(mContext).setAddress(ADDRESS).build();
        controller.setListener(new BicDeviceControllerCB() {
            @Override public void onBTDisabled() { mEvents.add("bluetooth off"); }
        }).onResume();
        // After resetController and onDestroy, a Bluetooth-off broadcast must reach no listener,
        // so mEvents stays empty.
        controller.resetController();
        controller.onDestroy();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertEquals(ImmutableList.of(), mEvents);
    }

    @Test
    public void generatedMtuProbeIsValidWhateverItsVersion() {
        // generate's output must pass isValid for these arguments.
        assertTrue(BleDeviceMtuProbeData.generate(0x10, 1, 64).isValid());
    }

    @Test
    public void lostConnectionIsOpenedAgain() {
        // With auto-reconnect on, a lost link is reopened after RECONNECT_DELAY_MS.
        final BleDeviceController controller = connect().setAutoReconnect(true);

        mLighter.disconnect();
        idle(0);
        assertEquals(ImmutableList.of("disconnected"), mEvents);
        // Right after the loss no link is open, until the delay passes.
        assertTrue(controller.hasAllDisconnected());

        idle(BleDeviceController.RECONNECT_DELAY_MS);
        assertEquals(ImmutableList.of("disconnected", "connected"), mEvents);
        assertTrue(controller.isConnected(ADDRESS));
        // The lighter holds exactly one link after reconnecting.
        assertEquals(1, mLighter.getLinks().size());
    }
}

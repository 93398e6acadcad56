/*
 * Runs the pairing screen under Robolectric against LighterDevice instances each test powers on:
 * discovery, the Bluetooth-off and missing-permission sheets, blinking, pairing, and the battery
 * percent derived from voltage. openPairing builds MainActivity, accepts the privacy switch and
 * presses the data button, then tests advance the main looper by advertising intervals so scan
 * results arrive. The CloudBackend is started once for the class, and grantPermissions is
 * package-private so the other test classes reuse it.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.common.collect.ImmutableList;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.bic.lighter.stubs.CloudBackend;
import com.lanvalio.bic.lighter.stubs.LighterDevice;
import com.lanvalio.ble.core.BleDevice;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Discover, blink and pair lighters (the lighter stand-in) through the app: MainActivity ->
 * Welcome data button -> pairing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LighterPairingTest {

    private static final String ADDRESS = "C0:FF:EE:00:12:34";

    private final Application mApp = ApplicationProvider.getApplicationContext();
    private MainActivity mActivity;

    /**
     * Started once for every test in the class rather than before each.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        CloudBackend.start();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The permissions scanning and connecting need (denied until granted under Robolectric). */
    static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Besides enabling the adapter, broadcasts STATE_ON so receivers the app registered see the
     * change.
     */
    private void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
    }

    private NavController openPairing() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        // The privacy switch is pressed first, then the data button; the assertion below requires
        // this to reach the pairing screen.
        mActivity.findViewById(R.id.welcome_message_privacy_switch).performClick();
        mActivity.findViewById(R.id.btnDataCollect).performClick();
        idle(0);
        final NavController nav = Navigation.findNavController(mActivity, R.id.main_activity_navigation_host_fragment);
        assertEquals(R.id.UILighterPairing, nav.getCurrentDestination().getId());
        return nav;
    }

    /**
     * Only the RecyclerView's attached children, in layout order; rows not laid out are missing.
     */
    private List<View> rows() {
        final RecyclerView list = mActivity.findViewById(R.id.lighter_pairing_devices_recycler);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> names() {
        final List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(((TextView) row.findViewById(R.id.ble_device_entry_name)).getText().toString());
        }
        return names;
    }

    /**
     * Looks at the first row only.
     */
    private boolean shown(int id) {
        return rows().get(0).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String discoveringText() {
        final View sheet = mActivity.findViewById(R.id.lighter_pairing_discovering);
        // Null when the discovering sheet is hidden, so tests can assert it is gone.
        return sheet.isShown() ? ((TextView) sheet.findViewById(R.id.ble_discovering_help)).getText().toString() : null;
    }

    /**
     * Depth-first search returning the first view of the given type, the start view included, or
     * null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void discoverListsEachLighterOnce() {
        grantPermissions(mApp);
        enableBluetooth();
        new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        new LighterDevice("C0:FF:EE:00:56:78", "CML_5678", -80).powerOn();
        openPairing();

        // Three intervals, so each lighter advertises repeatedly; the list must still hold one row
        // per lighter, in this order.
        idle(3 * LighterDevice.ADVERTISE_INTERVAL_MS);

        assertEquals(ImmutableList.of("Lighter 1234", "Mega Lighter 5678"), names());
        assertEquals(null, discoveringText());
    }

    @Test
    public void bluetoothOffShowsTheOverlayUntilItIsOn() {
        grantPermissions(mApp);
        new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        openPairing();
        idle(LighterDevice.ADVERTISE_INTERVAL_MS);
        // The adapter was never enabled, so the sheet shows the Bluetooth-off text and nothing is
        // listed.
        assertEquals(mActivity.getString(R.string.BLE_DEACTIVATED_BOTTOM), discoveringText());
        assertEquals(ImmutableList.of(), names());

        enableBluetooth();
        idle(LighterDevice.ADVERTISE_INTERVAL_MS);
        assertEquals(ImmutableList.of("Lighter 1234"), names());
    }

    @Test
    public void withoutLocationPermissionThePermissionViewAsksForIt() {
        // Bluetooth is on but no permission was granted.
        enableBluetooth();
        openPairing();

        final View sheet = mActivity.findViewById(R.id.lighter_pairing_location_permission);
        assertTrue(sheet.isShown());
        assertEquals(null, discoveringText());
        // The sheet's first Button requests permissions; the request must include fine location.
        find(sheet, Button.class).performClick();
        idle(0);

        assertTrue(Arrays.asList(shadowOf(mActivity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void blinkConnectsBlinksBlueAndReturnsToIdle() {
        grantPermissions(mApp);
        enableBluetooth();
        final LighterDevice lighter = new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        openPairing();
        idle(LighterDevice.ADVERTISE_INTERVAL_MS);

        rows().get(0).findViewById(R.id.ble_device_entry_blink_btn).performClick();
        // The connecting animation appears at once; 500 ms later the lighter blinks with LED mask
        // 4.
        assertTrue(shown(R.id.ble_device_entry_connecting_animation));

        idle(500);
        assertTrue(lighter.commands().isBlinking());
        assertEquals(4, lighter.commands().getLedMask());
        assertTrue(shown(R.id.ble_device_entry_blink_animation));

        // After 15 s the row is back to its idle blink button.
        idle(15_000);
        assertTrue(shown(R.id.ble_device_entry_blink_btn));
        assertFalse(shown(R.id.ble_device_entry_blink_animation));

        // leaving the screen while a blink's end is pending
        rows().get(0).findViewById(R.id.ble_device_entry_blink_btn).performClick();
        idle(500);
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        idle(15_000);
    }

    @Test
    public void pairSendsTimeReadsBatteryAndOpensTheUpdate() throws Exception {
        grantPermissions(mApp);
        enableBluetooth();
        final LighterDevice lighter = new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        lighter.commands().setBattery(3700, -1);
        final NavController nav = openPairing();
        idle(LighterDevice.ADVERTISE_INTERVAL_MS);

        rows().get(0).findViewById(R.id.ble_device_entry_name).performClick();
        idle(0);
        assertEquals(R.id.UILoading, nav.getCurrentDestination().getId());
        // Pairing sets the lighter's clock to the current epoch second, within 1 s.
        assertEquals(System.currentTimeMillis() / 1000, lighter.commands().getTimeSeconds(), 1.0);

        // Up to 1000 rounds of 10 ms looper time and 10 ms real sleep for the background BLE work.
        for (int i = 0; i < 1000 && nav.getCurrentDestination().getId() != R.id.UILighterUpdate; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertEquals(R.id.UILighterUpdate, nav.getCurrentDestination().getId());
        // 3700 mV without a percentage: 40 + (3700 - 3650) * 30 / 100
        assertEquals(55, new ViewModelProvider(mActivity).get(Session.class).getBatteryPercent());
    }

    @Test
    public void batteryPercentFromVoltageFollowsItsSegments() {
        grantPermissions(mApp);
        openPairing();
        // The pairing fragment is the primary fragment of the NavHost, itself primary in the
        // activity.
        final UILighterPairing pairing = (UILighterPairing) mActivity.getSupportFragmentManager()
                .getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
        final Session session = new ViewModelProvider(mActivity).get(Session.class);
        final BleDevice device = new BleDevice(ADDRESS, "CL_1234", true);

        // Millivolts and expected percent with no percent given (-1), at segment edges: 3751 gives
        // 90 but 3750 gives 70, and 3651 gives 40.
        final int[][] voltsToPercent = {{4375, 95}, {3751, 90}, {3750, 70}, {3651, 40}, {3590, 26}, {3400, 1}};
        for (int[] expected : voltsToPercent) {
            pairing.onDeviceBatteryStatus(device, expected[0], 21, -1, false);
            assertEquals("at " + expected[0] + " mV", expected[1], session.getBatteryPercent());
        }
        // A percent reported by the lighter wins over the voltage estimate.
        pairing.onDeviceBatteryStatus(device, 3400, 21, 64, false);
        assertEquals(64, session.getBatteryPercent());
    }
}

/*
 * Runs the firmware update under Robolectric. pairAndUpdate pairs a LighterDevice from the welcome
 * screen and waits for the info screen, while a fragment lifecycle callback records each distinct
 * help text the update screen shows. Tests then compare that sequence, the update model's progress
 * and the lighter's installed build, or navigate straight to the update screen to check the
 * no-network and Bluetooth-off texts. setUp starts the CloudBackend, grants permissions and builds
 * MainActivity before each test.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.bic.lighter.model.BicDeviceUpdateModel;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.bic.lighter.stubs.CloudBackend;
import com.lanvalio.bic.lighter.stubs.LighterDevice;
import com.lanvalio.ble.core.BleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Firmware update through the app: a paired lighter (the stand-in) gets the firmware of the back-end
 * stand-in, then the info screen shows it; one already on it goes straight on; no network and
 * Bluetooth off are shown on the update screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LighterUpdateTest {

    private static final String ADDRESS = "C0:FF:EE:00:12:34";

    private final Application mApp = ApplicationProvider.getApplicationContext();
    /**
     * Help texts in the order shown, with consecutive repeats recorded once.
     */
    private final List<String> mHelp = new ArrayList<>();
    private MainActivity mActivity;
    private NavController mNav;

    @Before
    public void setUp() throws Exception {
        CloudBackend.start();
        LighterPairingTest.grantPermissions(mApp);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mNav = Navigation.findNavController(mActivity, R.id.main_activity_navigation_host_fragment);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sets the adapter and broadcasts the matching state so the app's receivers follow it.
     */
    private void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(0);
    }

    private String help() {
        return ((TextView) mActivity.findViewById(R.id.device_update_help)).getText().toString();
    }

    /** Pairs the lighter from the welcome screen, recording the update help texts until the info screen. */
    private void pairAndUpdate(LighterDevice lighter) throws InterruptedException {
        // Registered on the NavHost's child manager, where screens live, before pairing so the
        // update screen's view creation is caught; false limits it to that manager's own
        // fragments.
        mActivity.getSupportFragmentManager().findFragmentById(R.id.main_activity_navigation_host_fragment)
                .getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        if (f instanceof UILighterUpdate) {
                            // Observed after the screen, so each state's text is already set.
                            new ViewModelProvider(mActivity).get(lighter.getAddress(), BicDeviceUpdateModel.class)
                                    .observe(f.getViewLifecycleOwner(), updateState -> {
                                        final String help = ((TextView) v.findViewById(R.id.device_update_help)).getText().toString();
                                        // Adds only a text differing from the last entry, since
                                        // several states can leave the same text.
                                        if (mHelp.isEmpty() || !mHelp.get(mHelp.size() - 1).equals(help)) {
                                            mHelp.add(help);
                                        }
                                    });
                        }
                    }
                }, false);
        setBluetooth(true);
        mActivity.findViewById(R.id.welcome_message_privacy_switch).performClick();
        mActivity.findViewById(R.id.btnDataCollect).performClick();
        // One advertising interval lets the lighter appear before its row is tapped.
        idle(LighterDevice.ADVERTISE_INTERVAL_MS);
        final RecyclerView list = mActivity.findViewById(R.id.lighter_pairing_devices_recycler);
        list.getChildAt(0).findViewById(R.id.ble_device_entry_name).performClick();
        // Up to 3000 rounds of 10 ms looper time and 5 ms real sleep cover pairing, firmware
        // transfer and reboot.
        for (int i = 0; i < 3000 && mNav.getCurrentDestination().getId() != R.id.UILighterInfo; i++) {
            idle(10);
            Thread.sleep(5);
        }
        assertEquals(R.id.UILighterInfo, mNav.getCurrentDestination().getId());
    }

    @Test
    public void pairedLighterIsUpdatedAndTheInfoShowsTheNewFirmware() throws InterruptedException {
        final LighterDevice lighter = new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        pairAndUpdate(lighter);

        assertEquals(List.of(mActivity.getString(R.string.update_checking),
                mActivity.getString(R.string.skype_status_connecting),
                mActivity.getString(R.string.BIC_DEVICE_UPDATE_MESSAGE),
                mActivity.getString(R.string.update_rebooting),
                mActivity.getString(R.string.FIRMWARE_UP_TO_DATE)), mHelp);
        assertEquals(1f, new ViewModelProvider(mActivity).get(ADDRESS, BicDeviceUpdateModel.class).getProgress(), 0f);
        // The lighter now reports the build the CloudBackend served.
        assertEquals(105900110L, lighter.update().getBuild());
        assertEquals("Firmware 2.1.0 (build 64fe84e)",
                ((TextView) mActivity.findViewById(R.id.versionText)).getText().toString());
        assertTrue(new ViewModelProvider(mActivity).get(Session.class).hasDataCollectionSupport());
    }

    @Test
    public void upToDateLighterGoesStraightToTheInfo() throws InterruptedException {
        final LighterDevice lighter = new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        // Already on that build, so no update may be sent.
        lighter.update().setFirmware("lighter-2.1.0", 105900110L);
        final LifecycleRegistry activity = (LifecycleRegistry) mActivity.getLifecycle();
        // Observer count before pairing; once the update screen is gone the count must return to
        // it.
        final int observers = activity.getObserverCount();
        pairAndUpdate(lighter);

        assertFalse(mHelp.contains(mActivity.getString(R.string.BIC_DEVICE_UPDATE_MESSAGE)));
        assertEquals(0, lighter.update().getUpdates());
        assertEquals("Firmware 2.1.0 (build 64fe84e)",
                ((TextView) mActivity.findViewById(R.id.versionText)).getText().toString());
        // the update screen is gone, and its manager no longer follows the activity
        assertEquals(observers, activity.getObserverCount());
    }

    @Test
    public void noNetworkAndBluetoothOffAreShown() {
        final Session session = new ViewModelProvider(mActivity).get(Session.class);
        setBluetooth(true);
        // No active network before the screen opens, so its help text is the no-internet message.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        session.setLighter(BicDeviceWrapper.allocate(new BleDevice(ADDRESS, "CL_1234", false)));
        mNav.navigate(R.id.UILighterUpdate);
        idle(0);
        assertEquals(mActivity.getString(R.string.CLOUD_NO_INTERNET_CONNECTION), help());

        // Turning Bluetooth off replaces that text with the Bluetooth-off message.
        setBluetooth(false);
        assertEquals(mActivity.getString(R.string.BLE_DEACTIVATED_BOTTOM), help());
    }
}

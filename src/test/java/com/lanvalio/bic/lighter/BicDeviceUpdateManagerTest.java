/*
 * Runs BicDeviceUpdateManager against a download address that never resolves. Location permission,
 * location and Bluetooth are switched on through Robolectric shadows so the manager reaches the
 * download step. States are collected through a LiveData observer whose owner is held RESUMED. The
 * download runs off the main thread, so the test sleeps and idles the main looper until a retry is
 * scheduled, checks its delay, then advances the clock by exactly that delay. After the third
 * retry it waits for the error state.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.model.BicDeviceUpdateModel;
import com.lanvalio.bic.lighter.model.BicDeviceUpdateState;
import com.lanvalio.bic.lighter.setup.BicDeviceUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The update manager retries a failed download after 5, 10 and 15 s, then reports the error.
 */
@RunWith(RobolectricTestRunner.class)
public class BicDeviceUpdateManagerTest {

    @Test
    public void failedDownloadIsRetriedAfter5And10And15sThenError() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BicDeviceUpdateModel model = new BicDeviceUpdateModel();
        // No host answers this name.
        model.setInfo("00:11:22:33:44:55", "https://nowhere.invalid/update/update.pup", false);
        final List<BicDeviceUpdateState> states = new ArrayList<>();
        // An inline owner kept RESUMED makes the observer active, so posted states reach the list.
        model.observe(new LifecycleOwner() {
            final LifecycleRegistry mRegistry = new LifecycleRegistry(this);
            { mRegistry.setCurrentState(Lifecycle.State.RESUMED); }
            @Override public Lifecycle getLifecycle() { return mRegistry; }
        }, states::add);
        final BicDeviceUpdateManager manager = new BicDeviceUpdateManager(app, model, Factory.getSettings());
        manager.onResume();

        // start must come after onResume above.
        manager.start();
        for (long delay : new long[]{5, 10, 15}) {
            // The failed download schedules the next one.
            do {
                Thread.sleep(10);
                looper.idle();
            } while (looper.getNextScheduledTaskTime().isZero());
            // The scheduled time is in uptime, so subtracting the current uptime gives the delay:
            // 5000, then 10000, then 15000 ms.
            assertEquals(delay * 1000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // idleFor moves the clock forward by the delay and runs the retry that falls due.
            looper.idleFor(Duration.ofSeconds(delay));
        }
        while (!states.contains(BicDeviceUpdateState.STATE_DOWNLOAD_ERROR)) {
            Thread.sleep(10);
            looper.idle();
        }
        // Four downloading states: the first attempt plus three retries, after 5 + 10 + 15 = 30 s
        // of waiting in total.
        assertEquals(4, Collections.frequency(states, BicDeviceUpdateState.STATE_DOWNLOADING));
        // Nothing is left scheduled, so no fourth retry follows the error.
        assertTrue(looper.getNextScheduledTaskTime().isZero());
    }
}

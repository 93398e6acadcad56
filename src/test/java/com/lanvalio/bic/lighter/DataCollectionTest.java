package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.test.core.app.ApplicationProvider;

import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.bic.lighter.stubs.CloudBackend;
import com.lanvalio.bic.lighter.stubs.LighterDevice;
import com.lanvalio.ble.core.BleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    private static final String ADDRESS = "C0:FF:EE:00:12:34";
    private final Application mApp = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        CloudBackend.start();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void explore() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        LighterDevice lighter = new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        lighter.commands().addActivity(now - 3600, 200).addActivity(now - 60, 300).addActivity(now - 30, 400);
        MainActivity activity = AppStartTest.start();
        Session session = new ViewModelProvider(activity).get(Session.class);
        session.setLighter(BicDeviceWrapper.allocate(new BleDevice(ADDRESS, "CL_1234", true)));
        session.getLighter().setVersion("lighter-2.1.0").setVersionBuild("64fe84e");
        session.setBattery(3700, 21, 55, false);
        APPSettingsManager.getInstance(activity).getSettings().setLastDataCollectedTime((now - 120) * 1000);
        NavController nav = AppStartTest.nav(activity);
        nav.navigate(R.id.UILighterInfo);
        idle(0);
        System.out.println("NAME " + ((TextView) activity.findViewById(R.id.nameText)).getText());
        System.out.println("VER " + ((TextView) activity.findViewById(R.id.versionText)).getText());
        activity.findViewById(R.id.btnStart).performClick();
        idle(0);
        for (int i = 0; i < 1000 && nav.getCurrentDestination().getId() != R.id.UILighterDataCollectionDone; i++) {
            idle(50);
            Thread.sleep(5);
        }
        System.out.println("DEST " + activity.getResources().getResourceName(nav.getCurrentDestination().getId()));
        System.out.println("BUCKET " + Arrays.toString(new File(CloudBackend.bucket(), "data").listFiles()));
    }
}

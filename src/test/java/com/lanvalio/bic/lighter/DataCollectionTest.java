/*
 * Drives data collection through the app under Robolectric against a LighterDevice and the
 * CloudBackend, then checks the controller and battery icon directly. setUp puts the session where
 * the update flow leaves it: it seeds three activity records around mSince and stores mSince as
 * the last collection time, so only the two later records should be collected. The UI tests start
 * from the info screen and poll the main looper with waitFor until the expected destination shows.
 * The controller tests build a LighterDataCollectController themselves, call its callback by hand,
 * and use flush to wait on its writer thread before reading the session file, whose layout
 * assertSessionFile and activity encode.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.test.core.app.ApplicationProvider;

import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.bic.lighter.Util.UIUtil;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.bluetooth.LighterDataCollectController;
import com.lanvalio.bic.lighter.model.BicDeviceDataCollectState;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.bic.lighter.stubs.CloudBackend;
import com.lanvalio.bic.lighter.stubs.LighterDevice;
import com.lanvalio.ble.bic.BicDeviceControllerCB;
import com.lanvalio.ble.core.BleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Through the app, from a session as pairing and update leave it (the lighter
 * stand-in paired and on firmware build 64fe84e, battery read, last data-collect time in the
 * settings): the info screen, data collection up to the back-end stand-in's bucket, the Done
 * screen; then the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    /**
     * The address the LighterDevice advertises and the session's device carries; assertSessionFile
     * looks for the same characters in the description, lowercase and without colons.
     */
    private static final String ADDRESS = "C0:FF:EE:00:12:34";
    /**
     * One device object for the lighter, used by setUp's session and by the callbacks the
     * controller tests invoke directly.
     */
    private static final BleDevice DEVICE = new BleDevice(ADDRESS, "CL_1234", true);

    private final Application mApp = ApplicationProvider.getApplicationContext();
    /**
     * Collection start in epoch seconds, two minutes before the test runs; setUp stores it in
     * milliseconds, and the seeded records are placed relative to it.
     */
    private final long mSince = System.currentTimeMillis() / 1000 - 120;
    private LighterDevice mLighter;
    private MainActivity mActivity;
    private NavController mNav;
    private Session mSession;

    @Before
    public void setUp() throws Exception {
        CloudBackend.start();
        LighterPairingTest.grantPermissions(mApp);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mLighter = new LighterDevice(ADDRESS, "CL_1234", -60).powerOn();
        // One record 60 s before mSince and two after it, at mSince + 10 and mSince + 20; only the
        // later two may reach the collected file.
        mLighter.commands().addActivity(mSince - 60, 250).addActivity(mSince + 10, 300).addActivity(mSince + 20, 400);
        mActivity = AppStartTest.start();
        mNav = AppStartTest.nav(mActivity);
        mSession = new ViewModelProvider(mActivity).get(Session.class);
        // Fills the session as pairing and update would: the lighter wrapper, its version and
        // build, then a battery reading of 3700 mV, temperature 21 and 55 percent that the info
        // screen and the file description read.
        mSession.setLighter(BicDeviceWrapper.allocate(DEVICE));
        mSession.getLighter().setVersion("lighter-2.1.0").setVersionBuild("64fe84e");
        mSession.setBattery(3700, 21, 55, false);
        // The settings keep the last collection time in milliseconds, hence mSince * 1000.
        APPSettingsManager.getInstance(mApp).getSettings().setLastDataCollectedTime(mSince * 1000);
    }

    /**
     * Advances the paused main looper by virtual time, running every task due within it; idle(0)
     * runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Up to 600 rounds, each moving the looper 50 ms and sleeping 5 ms of real time so BLE, file
     * and upload threads can progress; comparing resource names makes a failure print readable
     * destinations.
     */
    private void waitFor(int destination) throws InterruptedException {
        for (int i = 0; i < 600 && mNav.getCurrentDestination().getId() != destination; i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertEquals(mActivity.getResources().getResourceName(destination),
                mActivity.getResources().getResourceName(mNav.getCurrentDestination().getId()));
    }

    /**
     * Each idle lets the navigation, then the click's handlers, run before the caller goes on.
     */
    private void startFromInfo() {
        mNav.navigate(R.id.UILighterInfo);
        idle(0);
        mActivity.findViewById(R.id.btnStart).performClick();
        idle(0);
    }

    /**
     * The expected upload: the local file's own name under data/ in the CloudBackend bucket
     * directory.
     */
    private static File uploaded(File local) {
        return new File(CloudBackend.bucket(), "data/" + local.getName());
    }

    /**
     * Exactly one _sen.raw file must exist in the log directory, so a retry that wrote a second
     * file fails here.
     */
    private static File collected() {
        final File[] files = new File(GenericSettingsManager.LOGDIR).listFiles((dir, name) -> name.endsWith("_sen.raw"));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * One record as the lighter streams it: a 4-byte little-endian seconds value then flameMillis
     * in 2 bytes, 6 bytes in all; two records make the 12-byte streams below.
     */
    private static byte[] activity(long seconds, int flameMillis) {
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt((int) seconds).putShort((short) flameMillis).array();
    }

    /** A session file: the description TLV (248, its length with the 5-byte header, the JSON), the count TLV (250), the stream. */
    private static void assertSessionFile(byte[] file, byte[] count, byte[] stream) {
        // Little-endian to match the size field; the absolute get calls leave the position
        // untouched.
        final ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(248, buffer.get(0) & 0xff);
        // The size includes the 5 header bytes, so the JSON spans bytes 5 to descSize and the
        // count TLV starts at descSize.
        final int descSize = buffer.getInt(1);
        assertTrue(new String(file, 5, descSize - 5).contains("\"HwAddr\":\"c0ffee001234\""));
        assertArrayEquals(count, Arrays.copyOfRange(file, descSize, descSize + count.length));
        // Everything after the count TLV must be exactly the stream, with nothing trailing.
        assertArrayEquals(stream, Arrays.copyOfRange(file, descSize + count.length, file.length));
    }

    @Test
    public void infoShowsTheLighterAndStartOpensDataCollection() {
        // Navigates straight to the info screen; setUp's session supplies the name, version and
        // battery shown.
        mNav.navigate(R.id.UILighterInfo);
        idle(0);

        assertEquals("Lighter 1234", ((TextView) mActivity.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Firmware 2.1.0 (build 64fe84e)", ((TextView) mActivity.findViewById(R.id.versionText)).getText().toString());
        final LayerDrawable battery = (LayerDrawable) ((ImageView) mActivity.findViewById(R.id.battery)).getDrawable();
        // The level layer's drawable level is percent times 100 on the 0 to 10000 scale, so 55
        // gives 5500.
        assertEquals(5500, battery.findDrawableByLayerId(R.id.device_battery_level_avatar).getLevel());

        mActivity.findViewById(R.id.btnStart).performClick();
        idle(0);
        assertEquals(R.id.UILighterDataCollect, mNav.getCurrentDestination().getId());
    }

    @Test
    public void dataCollectionUploadsTheStreamSinceTheLastTimestampThenOpensDone() throws Exception {
        startFromInfo();
        waitFor(R.id.UILighterDataCollectionDone);

        final File local = collected();
        final byte[] file = Files.readAllBytes(local.toPath());
        // Here the count TLV is only its 5-byte header, tag 250 and a size of 5 that, like the
        // description's, includes the header.
        assertSessionFile(file, new byte[]{(byte) 250, 5, 0, 0, 0},
                ByteBuffer.allocate(12).put(activity(mSince + 10, 300)).put(activity(mSince + 20, 400)).array());
        // The uploaded copy must match the local file byte for byte.
        assertArrayEquals(file, Files.readAllBytes(uploaded(local).toPath()));
        // The whole flow must use a single link to the lighter.
        assertEquals(1, mLighter.getLinks().size());
    }

    @Test
    public void doneButtonAndBackCloseTheApp() {
        mNav.navigate(R.id.UILighterDataCollectionDone);
        idle(0);
        // Back on the Done screen finishes the activity instead of returning to an earlier screen.
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(mActivity.isFinishing());

        // A new activity is needed since the first is finishing; the Done button must finish it
        // too.
        mActivity = AppStartTest.start();
        AppStartTest.nav(mActivity).navigate(R.id.UILighterDataCollectionDone);
        idle(0);
        mActivity.findViewById(R.id.lighter_data_collect_done_btn).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void failedUploadAndNoNetworkShowTheErrorWhoseRetryUploadsTheKeptFile() throws Exception {
        final APPSettings settings = APPSettingsManager.getInstance(mApp).getSettings();
        final String accessKey = settings.getAwsAccessKey();
        // Setting the private key field to a value the CloudBackend rejects makes the upload fail;
        // the real key is saved to restore later.
        ReflectionHelpers.setField(settings, "mAwsAccessKey", "UNKNOWNKEY");
        startFromInfo();
        waitFor(R.id.UIError);
        // The session file already exists after the failed upload; the later retry must send this
        // same file.
        final File local = collected();
        assertEquals(mActivity.getString(R.string.BIC_ERROR_NETWORK_MESSAGE),
                ((TextView) mActivity.findViewById(R.id.error_message)).getText().toString());

        final ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the retry stays on the error screen, even though the key is valid
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ReflectionHelpers.setField(settings, "mAwsAccessKey", accessKey);
        mActivity.findViewById(R.id.error_retry_btn).performClick();
        idle(0);
        assertEquals(R.id.UIError, mNav.getCurrentDestination().getId());

        // With the network back, the retry uploads; finding the same single file afterwards shows
        // the kept file was sent rather than collected anew.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        mActivity.findViewById(R.id.error_retry_btn).performClick();
        waitFor(R.id.UILighterDataCollectionDone);
        assertEquals(local, collected());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(uploaded(local).toPath()));
    }

    /** Waits for the writes queued so far on the session file's thread. */
    private static void flush(LighterDataCollectController controller) throws InterruptedException {
        // Reaches the writer Handler through the private mDataSink and mConsumer fields; a task
        // posted now runs only after the writes queued before it, as a Handler runs messages in
        // order.
        final Handler writer = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "mDataSink"), "mConsumer");
        final CountDownLatch written = new CountDownLatch(1);
        writer.post(written::countDown);
        // Fails if the writer has not reached the marker within 5 s.
        assertTrue(written.await(5, TimeUnit.SECONDS));
    }

    private LighterDataCollectController controller() {
        // Built directly against setUp's session and the same address, so tests can drive its
        // callback without the UI.
        return new LighterDataCollectController(Factory.builder(mApp).setAddress(ADDRESS).build(),
                mSession, "2.1.7", "install-id", null);
    }

    @Test
    public void sessionFileHoldsDescriptionCountAndStreamWithProgressOverItsBytes() throws Exception {
        final LighterDataCollectController controller = controller();
        final BicDeviceControllerCB cb = controller.getControllerCB();
        // Start time in milliseconds, matching what the stream-started callback receives.
        controller.start(mSince * 1000);

        // The announced count is the bytes to download (BicDeviceControllerCB); progress is over them and the TLVs.
        cb.onActivityStreamStarted(DEVICE, mSince * 1000, 12);
        flush(controller);
        // meta is the size of the description and count TLVs written on start; with 12 announced
        // bytes, progress reads meta / (meta + 12) before data, (meta + 6) / (meta + 12) after one
        // 6-byte record and 1 at the end.
        final float meta = controller.getFile().length();
        assertEquals(meta / (meta + 12), controller.getProgress(), 1e-6);
        cb.onActivityStreamData(DEVICE, activity(mSince, 300));
        flush(controller);
        assertEquals((meta + 6) / (meta + 12), controller.getProgress(), 1e-6);
        cb.onActivityStreamData(DEVICE, activity(mSince + 5, 400));
        cb.onActivityStreamEnded(DEVICE);
        // The writes reach the file through flush, and the completion state posted to the main
        // looper through idle(0); both must run before checking.
        flush(controller);
        idle(0);

        assertEquals(1f, controller.getProgress(), 1e-6);
        assertEquals(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_COMPLETE, mSession.getDataCollectState());
        assertFalse(controller.hasDataCollectOngoing());
        assertEquals(new File(GenericSettingsManager.LOGDIR), controller.getFile().getParentFile());
        final byte[] file = Files.readAllBytes(controller.getFile().toPath());
        // The description carries setUp's battery reading.
        assertTrue(new String(file).contains("\"Battery\":{\"voltage\":3700,\"temperature\":21,\"percent\":55}"));
        assertSessionFile(file, new byte[]{(byte) 250, 5, 0, 0, 0},
                ByteBuffer.allocate(12).put(activity(mSince, 300)).put(activity(mSince + 5, 400)).array());
    }

    @Test
    public void failedStreamGivesAnEmptySessionOnlyWithoutDataCollectionSupport() throws Exception {
        // Build 64eb36b is the first with support; the lighter's stream failure is then retried.
        mSession.getLighter().setVersionBuild("64eb36b");
        // With a supporting build the failure is retried: 5 s later the state is back to
        // connecting and no file was made.
        LighterDataCollectController controller = controller();
        controller.getControllerCB().onActivityStreamFailed(DEVICE, -1);
        idle(5000);
        assertEquals(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_CONNECTING, mSession.getDataCollectState());
        assertEquals(null, controller.getFile());

        // With this build, lacking support, the failure instead ends collection with an empty
        // session after 3 s: still in progress at 2999 ms, complete at 3000 ms.
        mSession.getLighter().setVersionBuild("64eb36a");
        controller = controller();
        controller.getControllerCB().onActivityStreamFailed(DEVICE, -1);
        idle(2999);
        assertEquals(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED, mSession.getDataCollectState());
        idle(1);
        assertEquals(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_COMPLETE, mSession.getDataCollectState());
        flush(controller);
        // With no data the count TLV is 6 bytes, its size 6 and one zero byte, and the stream part
        // is empty.
        assertSessionFile(Files.readAllBytes(controller.getFile().toPath()), new byte[]{(byte) 250, 6, 0, 0, 0, 0}, new byte[0]);
    }

    private static int tint(Drawable level) {
        // Reads the tint from the level layer's wrapped gradient through private fields.
        final Object state = ReflectionHelpers.getField(((DrawableWrapper) level).getDrawable(), "mGradientState");
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }

    @Test
    public void batteryIconColoursLevelAndChargingMarkFollowThePercent() {
        final ImageView view = new ImageView(mApp);
        view.setImageResource(R.drawable.device_battery);
        final int critical = mApp.getColor(R.color.ic_device_battery_critical);
        final int low = mApp.getColor(R.color.ic_device_battery_low);
        final int full = mApp.getColor(R.color.ic_device_battery_full);
        // percent, colour, alpha, level
        final int[][] expected = {{5, critical, 190, 1800}, {10, critical, 190, 1800}, {11, low, 190, 1800},
                {39, low, 190, 3900}, {40, full, 255, 4000}, {100, full, 255, 10000}};
        for (int[] e : expected) {
            // Charging is passed only at 100, so the charging mark must be opaque there and at
            // alpha 0 everywhere else.
            UIUtil.setDeviceBattery(view, e[0], e[0] == 100);
            final LayerDrawable battery = (LayerDrawable) view.getDrawable();
            final Drawable level = battery.findDrawableByLayerId(R.id.device_battery_level_avatar);
            assertEquals("at " + e[0], e[1], tint(level));
            assertEquals("at " + e[0], e[2], level.getAlpha());
            assertEquals("at " + e[0], e[3], level.getLevel());
            assertEquals("at " + e[0], e[0] == 100 ? 255 : 0,
                    battery.findDrawableByLayerId(R.id.device_battery_charging).getAlpha());
        }
    }
}

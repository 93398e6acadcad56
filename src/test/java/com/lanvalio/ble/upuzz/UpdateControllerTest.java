/*
 * Runs UpdateController twice against the lighter and back-end stubs, first without and then with
 * write acknowledgements. Each pass resets the lighter to an older firmware, lets the controller
 * download the file from URL and send it over BLE, then checks the callback order, the count and
 * size of progress reports and the build the lighter ends on. The listener turns callbacks into
 * strings in mEvents, and run() pumps the main looper until the newest string starts with
 * "updated".
 */
package com.lanvalio.ble.upuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.stubs.CloudBackend;
import com.lanvalio.bic.lighter.stubs.LighterDevice;
import com.lanvalio.ble.core.BleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * UpdateController against the lighter and back-end stand-ins: the image goes in chunks of
 * MTU - 8 bytes, each sent on the write response or, with acknowledges, on the lighter's status
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {

    private static final String URL = "https://firmware.example/update/lighter/update.pup";
    private static final String VERSION = "lighter-2.1.0";
    /**
     * Build the lighter must report once the image is applied; the last event carries it.
     */
    private static final long BUILD = 105900110L;
    /**
     * Byte length of the image inside the file served at URL; the progress assertions divide it
     * into chunks.
     */
    private static final int IMAGE_SIZE = 4096;

    /**
     * Shared by both passes through mListener, so each pass clears it first.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final List<Float> mProgress = new ArrayList<>();
    private LighterDevice mLighter;

    @Before
    public void setUp() throws Exception {
        // Serves firmware.example, where the controller downloads the update file.
        CloudBackend.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Gives the lighter a fixed address; run() hands that address to the controller.
        mLighter = new LighterDevice("C0:11:22:33:44:55", "BIC_1", -50).powerOn();
    }

    @Test
    public void imageIsSentInChunksWithAndWithoutAcks() throws InterruptedException {
        for (boolean ack : new boolean[]{false, true}) {
            // Both passes start from the same older version, so the second pass also has an update
            // to apply.
            mLighter.update().setFirmware("lighter-1.9.0", 105800000L);
            mEvents.clear();
            mProgress.clear();
            run(ack);
            // The second "connected" follows "rebooting": the controller reconnects after the
            // lighter restarts, then polls for the update result.
            assertEquals(List.of("downloading", "downloaded", "connecting", "connected", "updating "
                    + VERSION, "sent", "rebooting", "connected", "polling", "updated " + VERSION + " " + BUILD), mEvents);
            // ble.core asks for an MTU of 247.
            final int chunk = 247 - UpdateController.CHUNK_OVERHEAD;
            // With an overhead of 8, a chunk is 239 bytes, so 4096 bytes take 17 full chunks plus
            // 33 bytes, giving 18 progress reports.
            assertEquals((IMAGE_SIZE + chunk - 1) / chunk, mProgress.size());
            // The first report covers one full chunk: 239 / 4096, about 0.0583.
            assertEquals((float) chunk / IMAGE_SIZE, mProgress.get(0), 1e-6);
            // A zero delta means the last report must be exactly 1.
            assertEquals(1f, mProgress.get(mProgress.size() - 1), 0f);
            assertEquals(BUILD, mLighter.update().getBuild());
        }
        // The lighter counts completed updates across both passes.
        assertEquals(2, mLighter.update().getUpdates());
    }

    private void run(boolean ack) throws InterruptedException {
        final UpdateController controller = new UpdateController(RuntimeEnvironment.getApplication(),
                Factory.getSettings(), mLighter.getAddress(), URL)
                .setAutoUpdate(true)
                .setAcknowledgeWrites(ack)
                .setListener(mListener);
        controller.onResume();
        controller.check();
        // Wall-clock limit of 30 seconds, so a stalled update fails instead of hanging.
        final long end = System.currentTimeMillis() + 30000;
        while (!mEvents.get(mEvents.size() - 1).startsWith("updated") && System.currentTimeMillis() < end) {
            // The sleep gives the back-end and upload threads real time to work; idleFor then
            // advances the paused main looper by 100 ms and runs the callbacks and delays that are
            // due.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The message shows the whole event list when the loop timed out.
        assertTrue(mEvents.toString(), mEvents.get(mEvents.size() - 1).startsWith("updated"));
    }

    /**
     * The failure callbacks also add strings starting with "updated", so the wait loop stops on
     * them and the event assertion then shows what failed.
     */
    private final UpdateControllerCB mListener = new UpdateControllerCB() {
        @Override public void onDownloading(String fileId) { mEvents.add("downloading"); }
        @Override public void onDownloadComplete(String fileId) { mEvents.add("downloaded"); }
        @Override public void onDownloadFailed(String fileId, int retryCount) { mEvents.add("updated: download failed"); }
        @Override public void onConnecting(String id) { mEvents.add("connecting"); }
        @Override public void onConnected(BleDevice d) { mEvents.add("connected"); }
        // waiting separates the expected drop during a reboot from a lost link.
        @Override public void onDisconnected(BleDevice d, boolean waiting) { mEvents.add(waiting ? "rebooting" : "lost"); }
        @Override public void onUpdateStatusPolling(BleDevice d) { mEvents.add("polling"); }
        @Override public void onUpdating(BleDevice d, String component, long build) { mEvents.add("updating " + component); }
        // This overload, without a component, marks the image as fully sent.
        @Override public void onUpdating(BleDevice d) { mEvents.add("sent"); }
        @Override public void onUpdateProgressChanged(BleDevice d, float progress) { mProgress.add(progress); }
        @Override public void onUpdateFailure(BleDevice d, String component, long build) { mEvents.add("updated: failure"); }
        @Override public void onUpdate(BleDevice d, String version, long build) { mEvents.add("updated " + version + " " + build); }
    };
}

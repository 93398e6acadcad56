/*
 * Drives one BLE download session from a lighter into a raw file. start() moves the session to the
 * connecting state and reopens the controller's connections to the session's address. The
 * controller then reports back through mControllerCB, whose callbacks forward to the private
 * handlers below. A connect triggers a stream read from mCollectStartTime; the stream start opens
 * the LighterDataSink and writes a metadata header; each data chunk is appended; and the stream
 * end marks the session complete. Connection failures, write timeouts and stream failures on
 * supporting devices reconnect, while an unsupported stream yields an empty recording that is
 * ended after a delay.
 */
package com.lanvalio.bic.lighter.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.data.SessionDescription;
import com.lanvalio.bic.lighter.data.Util;
import com.lanvalio.bic.lighter.model.BicDeviceDataCollectState;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.ble.bic.BicDeviceController;
import com.lanvalio.ble.bic.BicDeviceControllerCB;
import com.lanvalio.ble.core.BleDevice;

import java.io.File;

import org.joda.time.DateTime;

/**
 * The lighter data collect controller.
 */
public class LighterDataCollectController implements LifecycleObserver {
    private static final String DTAG = "LighterDataCollectController";

    private final BicDeviceController mController;
    /**
     * Runs the delayed end of an emulated empty collection. Every disconnect or failure handler
     * clears it with removeCallbacksAndMessages(null), which drops all of its pending tasks
     * whatever their token.
     */
    private final HandlerWithDelayRunnable mHandle = new HandlerWithDelayRunnable();

    private final String mAddress;
    private final Session mSession;
    private final LighterDataSink mDataSink;
    private final String mAppId;
    private final String mAppVersion;
    private final String mAppToken;

    /**
     * Set by startDataCollection and cleared only in onLighterDataCollectEnded, so disconnects and
     * failures leave it true while reconnecting.
     */
    private boolean hasDataCollectionOngoing = false;
    /**
     * Placeholder until startDataCollection overwrites it. It is later replaced by the start time
     * the device reports, and reused as the read start on every reconnect and for the emulated
     * empty collection.
     */
    private DateTime mCollectStartTime = DateTime.now().minusDays(5);

    /**
     * Maps controller events onto the handlers below; events arrive only if this object, exposed
     * by getControllerCB, is the one the controller notifies.
     */
    private final BicDeviceControllerCB mControllerCB = new BicDeviceControllerCB() {
        @Override
        public void onBTEnabled() {
            Log.i(DTAG, "BT adapter on...");
        }

        @Override
        public void onDiscoverStarted() {
            onLighterDiscoverStarted();
        }

        @Override
        public void onConnected(final BleDevice device) {
            onLighterConnected(device);
        }

        @Override
        public void onDisconnected(final BleDevice device) {
            onLighterDisconnected(device);
        }

        @Override
        public void onConnectionFailed(final BleDevice device) {
            onLighterConnectionFailed(device);
        }

        @Override
        public void onWriteTimeout(final BleDevice device, final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            onLighterWriteTimeout(device);
        }

        @Override
        public void onActivityStreamStarted(final BleDevice device, final long startTimeMillis, final int count) {
            onLighterDataCollectStarted(device, startTimeMillis, count);
        }

        @Override
        public void onActivityStreamData(final BleDevice device, final byte[] data) {
            onLighterDataAvailable(data);
        }

        @Override
        public void onActivityStreamEnded(final BleDevice device) {
            onLighterDataCollectEnded(device);
        }

        @Override
        public void onActivityStreamFailed(final BleDevice device, final int errorCode) {
            onLighterDataCollectFailed(device);
        }
    };

    /**
     * The lighter address comes from the session, so the sink's file name and every reconnect
     * target that one device. The app version, id and token are only copied into each
     * SessionDescription.
     */
    public LighterDataCollectController(final BicDeviceController controller,
                                        final Session session,
                                        final String appVersion,
                                        final String appId,
                                        final String appToken) {
        mController = controller;
        mAddress = session.getLighterAddress();
        mSession = session;
        mDataSink = new LighterDataSink(mAddress);

        mAppId = appId;
        mAppVersion = appVersion;
        mAppToken = appToken;
    }

    public boolean hasDataCollectOngoing() {
        return hasDataCollectionOngoing;
    }

    public BicDeviceControllerCB getControllerCB() {
        return mControllerCB;
    }

    /**
     * collectStartSince is in epoch milliseconds. The device may answer with a different start
     * time, which then replaces it.
     */
    public synchronized void start(final long collectStartSince) {
        startDataCollection(collectStartSince);
    }

    /**
     * Because this class is a lifecycle observer, the owner's ON_DESTROY releases the sink; the
     * controller's connections are not touched here.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()...");
        mDataSink.onDestroy();
    }

    public File getFile() {
        return mDataSink.getFile();
    }

    public float getProgress() {
        return mDataSink.getProgress();
    }

    private void startDataCollection(final long collectStartSince) {
        mCollectStartTime = new DateTime(collectStartSince);
        Log.i(DTAG, "Request to start data collection process from " + mCollectStartTime);

        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_CONNECTING);

        hasDataCollectionOngoing = true;
        // Closing first drops any link left from a previous run, and onResume runs before opening.
        // The address is set here once, and the retry paths below reopen without setting it again.
        mController.closeConnections();
        mController.onResume();
        mController.setMacAddress(mAddress).openConnections();
    }

    private void onLighterDiscoverStarted() {
        Log.i(DTAG, "Shaver discover started...");
    }

    private void onLighterConnected(final BleDevice device) {
        mSession.update(device);
        Log.i(DTAG, "Connected " + mSession.getLighter());
        final String address = device.getAddress();
        // Asks for samples from the last requested or device-reported start, so a reconnect after
        // a failure resumes from that same point.
        mController.readActivityStream(address, mCollectStartTime.getMillis());
    }

    private void onLighterDataCollectStarted(final BleDevice device,
                                             final long startTimeMilliseconds,
                                             final int samplesCount) {
        mSession.update(device);
        BicDeviceWrapper lighter = mSession.getLighter();
        // The device's reported start supersedes the requested one and is what later retries read
        // from.
        mCollectStartTime = new DateTime(startTimeMilliseconds);
        Log.i(DTAG, "Samples count: " + samplesCount + " collect start from " + mCollectStartTime
                + " for " + lighter);

        // Wall-clock time of the download, distinct from the device's sample start; the sink names
        // its file after it.
        final long startTime = System.currentTimeMillis();

        SessionDescription description = new SessionDescription(lighter,
                mAppVersion,
                mAppId,
                mAppToken,
                startTimeMilliseconds,
                samplesCount);
        // Battery figures are added only when the session has them, so the JSON may lack them.
        if (mSession.hasBattery()) {
            description.setLighterBattery(mSession.getBatteryVoltage(),
                    mSession.getBatteryTemperature(),
                    mSession.getBatteryPercent());
        }
        // Session description serialized as JSON inside a TLV
        byte[] tlv_desc = Util.buildTlv(
                248,
                GsonUtils.mGson.toJson(description, SessionDescription.class).getBytes());
        // Header bytes counted beyond the samples: the description record plus five more. The sink
        // adds this to samplesCount as the progress denominator; for example, a 200-byte
        // description gives 205.
        int metaSize = tlv_desc.length + 1 + 4;

        // Start logging data
        mDataSink.start(startTime, samplesCount, metaSize);
        // The description is written first; the start call above must already have set the file
        // name and sizes.
        mDataSink.update(tlv_desc);

        // The count record carries one zero byte when the device reports no samples, and a null
        // value otherwise.
        byte[] tlv_cnt = Util.buildTlv(250, ((samplesCount <= 0) ? new byte[]{0x00} : null));
        mDataSink.update(tlv_cnt);

        // Reported as progress rather than complete; completion waits for onActivityStreamEnded or
        // the delayed task below.
        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED);
    }

    /**
     * Chunks are appended in arrival order after the two header records, and each one raises a
     * progress event so listeners can re-read getProgress.
     */
    private void onLighterDataAvailable(final byte[] data) {
        mDataSink.update(data);
        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED);
    }

    private void onLighterDataCollectEnded(final BleDevice device) {
        mSession.update(device);
        Log.i(DTAG, "Data collected ended for " + mSession.getLighter());
        hasDataCollectionOngoing = false;
        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_COMPLETE);
    }

    private void onLighterDisconnected(final BleDevice device) {
        // Only cancels pending tasks and updates the session. It neither reconnects nor changes
        // the collect state, so a pending emulated end is dropped.
        mHandle.removeCallbacksAndMessages(null);
        mSession.update(device);
        Log.w(DTAG, "Lighter disconnected " + mSession.getLighter());
    }

    private void onLighterConnectionFailed(final BleDevice device) {
        mHandle.removeCallbacksAndMessages(null);
        mSession.update(device);
        Log.w(DTAG, "Connection failed " + mSession.getLighter());
        // No retry count is kept here. Each failure closes and reopens, and a fresh connect
        // restarts the read from mCollectStartTime.
        mController.closeConnections();
        mController.openConnections();
        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_CONNECTING);
    }

    private void onLighterWriteTimeout(final BleDevice device) {
        mHandle.removeCallbacksAndMessages(null);
        mSession.update(device);
        Log.w(DTAG, "Write timeout " + mSession.getLighter());
        // Same recovery as a failed connection.
        mController.closeConnections();
        mController.openConnections();
        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_CONNECTING);
    }

    private void onLighterDataCollectFailed(final BleDevice device) {
        mHandle.removeCallbacksAndMessages(null);
        mSession.update(device);
        Log.w(DTAG, "Data collect failed " + mSession.getLighter());
        // A device that supports collection is retried like a connection failure. Otherwise an
        // empty recording is produced so the session still reaches the complete state.
        if (mSession.hasDataCollectionSupport()) {
            mController.closeConnections();
            mController.openConnections();
            mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_CONNECTING);
        } else {
            Log.i(DTAG, "Data collection is not supported...");
            // Reuses the start handler with zero samples, so the file gets the description header
            // and a count record holding one zero byte.
            onLighterDataCollectStarted(device, mCollectStartTime.getMillis(), 0);
            final long DELAY = 1000L * 3; // 3s

            // End the (empty) data collect after the delay
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    onLighterDataCollectEnded(device);
                }
            };
            // Tagged with the address, but removal elsewhere passes null and cancels it
            // regardless; a disconnect within the 3 s leaves the session in the progress state.
            mHandle.postTaskDelayed(r, mAddress, DELAY);
        }
    }

    /**
     * Handler on the main looper posting delayed tasks tagged with a 'token' object,
     * so they can be removed by that token.
     */
    private static final class HandlerWithDelayRunnable extends Handler {
        private HandlerWithDelayRunnable() {
            // Binding to the main looper runs the delayed end on the main thread, whatever thread
            // posted it.
            super(Looper.getMainLooper());
        }

        boolean postTaskDelayed(Runnable r, Object token, long delayMs) {
            // postAtTime takes an uptime instant, so the delay is added to
            // SystemClock.uptimeMillis.
            return postAtTime(r, token, (SystemClock.uptimeMillis() + delayMs));
        }
    }
}

package com.lanvalio.ble.upuzz;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.io.ByteStreams;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceController;
import com.lanvalio.ble.core.BleDeviceControllerCB;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Firmware update of one device: check() downloads the update file (see UpdateFile), connects to
 * the device, reads its firmware status and, when the device does not run the file's firmware,
 * sends the image and follows the device through its reboot. A device already on the file's
 * version and build (or any device when auto update is off) is reported by onUpdate at once.
 * <p>
 * The transfer, on the update service of UpdateBleSettings (numbers little-endian, unsigned):
 * <p>
 * The status characteristic is read, and notified when acknowledges are asked:
 * <pre>
 * offset  size  field
 * 0       1     state: 0 runs its firmware, 1 receives an image, 2 image checked (it reboots
 *               into it), 3 image refused
 * 1       4     image bytes received
 * 5       4     build number of the running firmware
 * 9       ...   version string of the running firmware, US-ASCII, to the end
 * </pre>
 * The command characteristic is written:
 * <pre>
 * BEGIN  0x01, flags (bit 0: acknowledge each chunk), image length (4), image CRC-32 (4),
 *        build (4), n (1), version (n): the device forgets any earlier image and receives
 * DATA   0x02, offset (4), image bytes (at most MTU - 8): taken when the offset equals the bytes
 *        received so far, else the image is refused; with the acknowledge flag the device then
 *        notifies its status
 * END    0x03: the device checks length and CRC; when good it drops the connection and reboots
 *        into the image, coming back in state 0 with the new build and version
 * </pre>
 * Each chunk goes once the one before is done: on its write response, or with acknowledges on the
 * status notification counting it. After END the status is read: state 2 makes the disconnect
 * that follows the reboot. Once connected again, the status is polled until the device runs its
 * firmware, whose build and version must then be the file's.
 * <p>
 * Call it on the main thread; every callback is delivered there.
 */
public class UpdateController {

    private static final String DTAG = "UpdateController";

    static final byte CMD_BEGIN = 0x01;
    static final byte CMD_DATA = 0x02;
    static final byte CMD_END = 0x03;
    static final int FLAG_ACK = 0x01;

    static final int DEVICE_RUNNING = 0;
    static final int DEVICE_CHECKED = 2;
    static final int DEVICE_REFUSED = 3;

    /** ATT header (3) and DATA header (5) taken from the MTU. */
    static final int CHUNK_OVERHEAD = 3 + 5;
    /** Delay between two status reads, or two connection attempts, while the device reboots. */
    static final long POLL_DELAY_MS = 1000;
    private static final int HTTP_TIMEOUT_MS = 15000;

    private static final int STEP_IDLE = 0;
    private static final int STEP_DOWNLOADING = 1;
    /** Connecting and reading the status of the device. */
    private static final int STEP_CHECKING = 2;
    private static final int STEP_SENDING = 3;
    /** END written, reading whether the device took the image. */
    private static final int STEP_ENDING = 4;
    private static final int STEP_REBOOTING = 5;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UpdateBleSettings mSettings;
    private final String mMac;
    private final String mUrl;
    private final BleDeviceController mController;
    private UpdateControllerCB mListener = null;
    private boolean isAutoUpdate = false;
    private boolean isAckWrites = false;

    private int mStep = STEP_IDLE;
    /** Failed downloads in a row. */
    private int mDownloadFailures = 0;
    private UpdateFile mFile = null;
    /** Image bytes the device took, and those it has once the chunk in flight is done. */
    private int mSent = 0;
    private int mPending = 0;

    private final Runnable mPoll = this::readStatus;
    private final Runnable mReconnect = this::openConnections;

    public UpdateController(@NonNull Context context, @NonNull UpdateBleSettings settings,
                            @NonNull String mac, @NonNull String url) {
        mSettings = settings;
        mMac = mac;
        mUrl = url;
        // The reboot drops the connection; the controller opens it again.
        mController = new BleDeviceController(context, settings.getDiscoverServices(), mac)
                .setAutoReconnect(true);
    }

    public UpdateController setOwner(@Nullable String owner) {
        mController.setOwner(owner);
        return this;
    }

    public UpdateController setAutoUpdate(boolean autoUpdate) {
        isAutoUpdate = autoUpdate;
        return this;
    }

    public UpdateController setVibrate(boolean vibrate) {
        mController.setVibrate(vibrate);
        return this;
    }

    /**
     * With acknowledges, each chunk waits for the device to notify that it took the one before.
     */
    public UpdateController setAcknowledgeWrites(boolean ack) {
        isAckWrites = ack;
        return this;
    }

    public UpdateController setListener(@Nullable UpdateControllerCB listener) {
        mListener = listener;
        return this;
    }

    public void onResume() {
        Log.i(DTAG, "onResume() - " + mMac);
        mController.setListener(mBleCB).onResume();
    }

    /**
     * Stops whatever runs; a download still under way is dropped when it ends.
     */
    public void closeConnections() {
        mStep = STEP_IDLE;
        mHandler.removeCallbacks(mPoll);
        mHandler.removeCallbacks(mReconnect);
        mController.closeConnections();
    }

    /**
     * Starts the update: download, then the device. Ignored while an update runs.
     */
    public void check() {
        if (mStep != STEP_IDLE) {
            Log.i(DTAG, "Update already running for " + mMac);
            return;
        }
        mStep = STEP_DOWNLOADING;
        Log.i(DTAG, "Downloading " + mUrl);
        if (mListener != null) {
            mListener.onDownloading(mUrl);
        }
        final String url = mUrl;
        new Thread(() -> {
            UpdateFile file = null;
            try {
                file = UpdateFile.parse(download(url));
            } catch (IOException e) {
                Log.e(DTAG, "Download of " + url + " failed", e);
            }
            final UpdateFile result = file;
            mHandler.post(() -> onDownloaded(result));
        }, DTAG).start();
    }

    private static byte[] download(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        try {
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return ByteStreams.toByteArray(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void onDownloaded(@Nullable UpdateFile file) {
        if (mStep != STEP_DOWNLOADING) {
            return;
        }
        if (file == null) {
            mStep = STEP_IDLE;
            mDownloadFailures++;
            if (mListener != null) {
                mListener.onDownloadFailed(mUrl, mDownloadFailures);
            }
            return;
        }
        Log.i(DTAG, "Downloaded " + file);
        mDownloadFailures = 0;
        mFile = file;
        if (mListener != null) {
            mListener.onDownloadComplete(mUrl);
        }
        mStep = STEP_CHECKING;
        if (mListener != null) {
            mListener.onConnecting(mMac);
        }
        mController.openConnections();
    }

    private void openConnections() {
        mController.openConnections();
    }

    private void readStatus() {
        if (!mController.readCharacteristic(mMac, mSettings.getUpdateService(), mSettings.getUpdateStatusCharacteristic())) {
            fail(mController.getBleDevice(mMac));
        }
    }

    private boolean write(ByteBuffer buffer) {
        return mController.writeCharacteristic(mMac, mSettings.getUpdateService(), mSettings.getUpdateCmdCharacteristic(), buffer);
    }

    private void begin(BleDevice device) {
        Log.i(DTAG, "Sending " + mFile + " to " + mMac);
        mStep = STEP_SENDING;
        mSent = 0;
        if (mListener != null) {
            mListener.onUpdating(device, mFile.getVersion(), mFile.getBuild());
        }
        final byte[] version = mFile.getVersion().getBytes(StandardCharsets.US_ASCII);
        final ByteBuffer bb = ByteBuffer.allocate(1 + 1 + 4 + 4 + 4 + 1 + version.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        bb.put(CMD_BEGIN)
                .put((byte) (isAckWrites ? FLAG_ACK : 0))
                .putInt(mFile.getImage().length)
                .putInt((int) mFile.getCrc())
                .putInt((int) mFile.getBuild())
                .put((byte) version.length)
                .put(version);
        if (!write(bb)) {
            fail(device);
        }
    }

    /**
     * Sends the chunk that follows the bytes taken, or END when the image is all taken.
     */
    private void sendNext(BleDevice device) {
        final byte[] image = mFile.getImage();
        final ByteBuffer bb;
        if (mSent >= image.length) {
            bb = ByteBuffer.allocate(1).put(CMD_END);
        } else {
            final int size = Math.min(mController.getMtu(mMac) - CHUNK_OVERHEAD, image.length - mSent);
            bb = ByteBuffer.allocate(1 + 4 + size).order(ByteOrder.LITTLE_ENDIAN);
            bb.put(CMD_DATA).putInt(mSent).put(image, mSent, size);
            mPending = mSent + size;
        }
        if (!write(bb)) {
            fail(device);
        }
    }

    /**
     * The device has taken the given count of image bytes.
     */
    private void onTaken(BleDevice device, int received) {
        if (received != mPending) {
            return;
        }
        mSent = received;
        if (mListener != null) {
            mListener.onUpdateProgressChanged(device, (float) mSent / mFile.getImage().length);
        }
        sendNext(device);
    }

    private void onStatus(BleDevice device, Status status) {
        Log.i(DTAG, "Status " + status + " of " + mMac + " at step " + mStep);
        switch (mStep) {
            case STEP_CHECKING:
                if (!isAutoUpdate || status.isOn(mFile)) {
                    done(device, status);
                } else {
                    begin(device);
                }
                break;
            case STEP_ENDING:
                if (status.mState == DEVICE_CHECKED) {
                    mStep = STEP_REBOOTING;
                } else {
                    fail(device);
                }
                break;
            case STEP_REBOOTING:
                if (status.mState != DEVICE_RUNNING) {
                    mHandler.postDelayed(mPoll, POLL_DELAY_MS);
                } else if (status.isOn(mFile)) {
                    done(device, status);
                } else {
                    fail(device);
                }
                break;
        }
    }

    private void done(BleDevice device, Status status) {
        closeConnections();
        if (mListener != null) {
            mListener.onUpdate(device, status.mVersion, status.mBuild);
        }
    }

    private void fail(BleDevice device) {
        Log.w(DTAG, "Update of " + mMac + " failed at step " + mStep);
        closeConnections();
        if (mListener != null) {
            mListener.onUpdateFailure(device, mFile.getVersion(), mFile.getBuild());
        }
    }

    private boolean isStatus(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(mSettings.getUpdateStatusCharacteristic());
    }

    private boolean isCmd(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(mSettings.getUpdateCmdCharacteristic());
    }

    private final BleDeviceControllerCB mBleCB = new BleDeviceControllerCB() {
        @Override
        public void onBTEnabled() {
            if (mListener != null) {
                mListener.onBTEnabled();
            }
        }

        @Override
        public void onBTDisabled() {
            // The connections went with the adapter.
            closeConnections();
            if (mListener != null) {
                mListener.onBTDisabled();
            }
        }

        @Override
        public void onConnected(BleDevice device) {
            Log.i(DTAG, "Connected to " + device + " at step " + mStep);
            if (mListener != null) {
                mListener.onConnected(device);
                if (mStep == STEP_REBOOTING) {
                    mListener.onUpdateStatusPolling(device);
                }
            }
            if (isAckWrites) {
                mController.enableNotification(mMac, mSettings.getUpdateService(), mSettings.getUpdateStatusCharacteristic(), true);
            }
            readStatus();
        }

        @Override
        public void onDisconnected(BleDevice device) {
            // The device reboots after END; the controller connects again on its own.
            final boolean waiting = mStep == STEP_ENDING || mStep == STEP_REBOOTING;
            Log.i(DTAG, "Disconnected from " + device + ", waiting: " + waiting);
            mHandler.removeCallbacks(mPoll);
            if (mListener != null) {
                mListener.onDisconnected(device, waiting);
            }
            if (waiting) {
                mStep = STEP_REBOOTING;
            } else if (mStep == STEP_SENDING) {
                fail(device);
            }
        }

        @Override
        public void onConnectionFailed(BleDevice device) {
            // Tried again while the device is being checked or reboots.
            if (mStep == STEP_CHECKING || mStep == STEP_REBOOTING) {
                mHandler.postDelayed(mReconnect, POLL_DELAY_MS);
            }
        }

        @Override
        public void onReadResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
            if (!isStatus(characteristic)) {
                return;
            }
            final Status status = Status.parse(characteristic.getValue());
            if (status == null) {
                fail(device);
            } else {
                onStatus(device, status);
            }
        }

        @Override
        public void onReadFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
            if (isStatus(characteristic) && mStep != STEP_IDLE) {
                fail(device);
            }
        }

        @Override
        public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            if (!isStatus(characteristic) || mStep != STEP_SENDING) {
                return;
            }
            final Status status = Status.parse(characteristic.getValue());
            if (status == null || status.mState == DEVICE_REFUSED) {
                fail(device);
            } else if (isAckWrites) {
                onTaken(device, status.mReceived);
            }
        }

        @Override
        public void onWriteResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
            if (!isCmd(characteristic) || mStep != STEP_SENDING) {
                return;
            }
            switch (characteristic.getValue()[0]) {
                case CMD_BEGIN:
                    mPending = 0;
                    sendNext(device);
                    break;
                case CMD_DATA:
                    if (!isAckWrites) {
                        onTaken(device, mPending);
                    }
                    break;
                case CMD_END:
                    mStep = STEP_ENDING;
                    if (mListener != null) {
                        mListener.onUpdating(device);
                    }
                    readStatus();
                    break;
            }
        }

        @Override
        public void onWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
            if (isCmd(characteristic) && mStep == STEP_SENDING) {
                fail(device);
            }
        }

        @Override
        public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic characteristic) {
            if (isCmd(characteristic) && mStep == STEP_SENDING) {
                fail(device);
            }
        }
    };

    /**
     * The value of the status characteristic (see the class comment).
     */
    static final class Status {
        final int mState;
        final int mReceived;
        final long mBuild;
        final String mVersion;

        private Status(int state, int received, long build, String version) {
            mState = state;
            mReceived = received;
            mBuild = build;
            mVersion = version;
        }

        /**
         * Null when the value is shorter than its fixed part.
         */
        @Nullable
        static Status parse(@Nullable byte[] value) {
            if (value == null || value.length < 9) {
                return null;
            }
            final ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            final int state = bb.get() & 0xff;
            final int received = bb.getInt();
            final long build = bb.getInt() & 0xffffffffL;
            final String version = new String(Arrays.copyOfRange(value, 9, value.length), StandardCharsets.US_ASCII);
            return new Status(state, received, build, version);
        }

        boolean isOn(UpdateFile file) {
            return mBuild == file.getBuild() && mVersion.equals(file.getVersion());
        }

        @NonNull
        @Override
        public String toString() {
            return "state " + mState + ", received " + mReceived + ", " + mVersion + " (" + mBuild + ")";
        }
    }
}

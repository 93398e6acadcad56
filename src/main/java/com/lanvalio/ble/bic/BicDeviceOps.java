/*
 * Sorts the BLE controller's callbacks for a BIC device by characteristic UUID, taken from
 * BicBleSettings. Writes and reads on the command, command-status, stream and battery
 * characteristics are handled here; everything else goes to the optional BicDeviceControllerCB
 * listener. Outgoing requests first check the connection. They then either write a little-endian
 * TLV buffer to the command characteristic or read a characteristic through the
 * BleDeviceController. Delayed follow-ups are posted on a BicDeviceHandler with the device MAC as
 * token, so a disconnect drops them. An activity stream runs as: stream command write, a status
 * read scheduled by the write response, a status response that tags the MAC and enables
 * notifications, then notification data until an empty value ends it.
 */
package com.lanvalio.ble.bic;

import android.bluetooth.BluetoothGattCharacteristic;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceController;
import com.lanvalio.ble.core.BleDeviceControllerCB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * BIC device management and notifications helper class.
 */
class BicDeviceOps extends BleDeviceControllerCB {
    private final static String DTAG = "BicDeviceOps";

    /**
     * Label shown by toString and passed to the controller by setOwner and setController; null or
     * empty means it is left out of toString.
     */
    private String mOwner = null;
    private final BicBleSettings mSettings;
    /**
     * Holds delayed tasks and a per-MAC tag, and posts every task with the MAC as token. A MAC's
     * tag must be a TlvActivityStreamInfo before stream notifications for it are accepted.
     */
    private final BicDeviceHandler mHandler = new BicDeviceHandler();
    private BleDeviceController mController;
    /**
     * May stay null; every forwarding path checks it before calling, and delayed tasks check it
     * again when they run.
     */
    private BicDeviceControllerCB mListener = null;

    /**
     * The owner is not pushed to this controller here; only setOwner and setController do that.
     */
    BicDeviceOps(BleDeviceController controller, BicBleSettings settings) {
        mSettings = settings;
        mController = controller;
    }

    @Override
    public void onBTDisabled() {
        if (mListener != null) {
            mListener.onBTDisabled();
        }
    }

    @Override
    public void onBTEnabled() {
        if (mListener != null) {
            mListener.onBTEnabled();
        }
    }

    /**
     * Connection needs no extra setup here, so the listener is told at once.
     */
    @Override
    public void onConnected(BleDevice device) {
        final String mac = device.getAddress();
        Log.i(DTAG, "Connected to " + mac + " - " + this);

        if (mListener != null) {
            Log.i(DTAG, "No post connect task for " + mac + " - " + this);
            mListener.onConnected(device);
        }
    }

    @Override
    public void onDisconnected(BleDevice device) {
        final String mac = device.getAddress();
        Log.i(DTAG, "Disconnected to " + mac + " - " + this);
        setDisconnectedState(mac);
        if (mListener != null) {
            // The listener gets the controller's device for this MAC rather than the callback's
            // argument.
            mListener.onDisconnected(mController.getBleDevice(mac));
        }
    }

    @Override
    public void onConnectionFailed(BleDevice device) {
        Log.i(DTAG, "Failed to Connect to " + device.getAddress() + " - " + this);
        if (mListener != null) {
            mListener.onConnectionFailed(device);
        }
    }

    /**
     * Writes to the command characteristic are consumed and turned into time, blink or stream
     * events; writes to other characteristics are passed on unchanged.
     */
    @Override
    public void onWriteResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
        Log.i(DTAG, "Write response for " + device);
        if (isTLVCmd(characteristic)) {
            onDeviceWriteTLVResponse(device, characteristic);
        } else if (mListener != null) {
            mListener.onWriteResponse(device, characteristic);
        }
    }

    @Override
    public void onWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
        if (isTLVCmd(characteristic)) {
            onDeviceWriteTLVFailed(device, characteristic, status);
        } else if (mListener != null) {
            mListener.onWriteFailed(device, characteristic, status);
        }
    }

    /**
     * Timeouts are forwarded for every characteristic, the command characteristic included,
     * without TLV handling.
     */
    @Override
    public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic characteristic) {
        if (mListener != null) {
            mListener.onWriteTimeout(device, characteristic);
        }
    }

    /**
     * Command-status and battery reads are consumed; any other read is forwarded.
     */
    @Override
    public void onReadResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
        if (isTLVStatus(characteristic)) {
            onDeviceReadTLVStatusResponse(device, characteristic);
        } else if (isBattery(characteristic)) {
            onDeviceReadBatteryResponse(device, characteristic);
        } else if (mListener != null) {
            mListener.onReadResponse(device, characteristic);
        }
    }

    /**
     * Only battery read failures are turned into a device event. A failed command-status read
     * reaches the listener as a plain onReadFailed.
     */
    @Override
    public void onReadFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
        if (isBattery(characteristic)) {
            onDeviceReadBatteryFailed(device);
        } else if (mListener != null) {
            mListener.onReadFailed(device, characteristic, status);
        }
    }

    /**
     * Stream notifications are consumed by onActivityStreamData; other notifications are
     * forwarded.
     */
    @Override
    public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
        if (isActivityStream(characteristic)) {
            onActivityStreamData(device, characteristic);
        } else if (mListener != null) {
            mListener.onCharacteristicChanged(device, characteristic);
        }
    }

    private boolean isTLVCmd(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(mSettings.getCmdCharacteristic());
    }

    private boolean isActivityStream(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(mSettings.getStreamCharacteristic());
    }

    private boolean isTLVStatus(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(mSettings.getCmdStatusCharacteristic());
    }

    private boolean isBattery(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(mSettings.getBatteryCharacteristic());
    }

    /**
     * The battery characteristic is looked up under the command service, the same pair that
     * sendTrackerReadBattery reads.
     */
    private boolean hasBatterySupport(String mac) {
        return hasSupportFor(mac, mSettings.getCmdService(), mSettings.getBatteryCharacteristic());
    }

    private boolean hasSupportFor(String mac, UUID service, UUID characteristic) {
        return mController.hasSupportFor(mac, service, characteristic);
    }

    /**
     * Used in most log lines so that several instances can be told apart: the owner when set, plus
     * the identity hash in hex.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        if (mOwner != null && !mOwner.isEmpty()) {
            helper.add("owner", mOwner);
        }
        helper.add("this", Integer.toHexString(hashCode()));
        return helper.toString();
    }

    synchronized BicDeviceOps setOwner(String owner) {
        mOwner = owner;
        mController.setOwner(owner);
        return this;
    }

    /**
     * Copies the current owner, possibly null, onto the new controller; the previous controller is
     * not touched.
     */
    synchronized BicDeviceOps setController(BleDeviceController controller) {
        mController = controller;
        controller.setOwner(mOwner);
        return this;
    }

    synchronized BicDeviceOps setListener(BicDeviceControllerCB callback) {
        mListener = callback;
        return this;
    }

    /**
     * Drops all tasks posted under this MAC.
     */
    synchronized BicDeviceOps setDisconnectedState(String mac) {
        mHandler.removeCallbacksAndMessages(mac);
        return this;
    }

    /**
     * Returns true even when the write is refused. That refusal is reported as onTimeFailed 350 ms
     * later; an accepted write is answered through onWriteResponse or onWriteFailed.
     */
    synchronized boolean sendTime(final String mac) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to send time while not connected to " + mac + " - " + this);
            return false;
        }

        sendDeviceCurrentTime(mac);
        return true;
    }

    synchronized boolean sendBlink(final String mac, final LedBlinkParams params) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to send blink while not connected to " + mac + " - " + this);
            return false;
        }

        return sendDeviceBlink(mac, params);
    }

    /**
     * Returns whether the controller accepted the stream command write; the stream start itself is
     * reported later from the status read.
     */
    boolean readActivityStream(final String mac, final long fromTime) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read activity stream while not connected to " + mac + " - " + this);
            return false;
        }

        return sendReadActivityStream(mac, fromTime);
    }

    /**
     * False means disconnected or no battery characteristic. True only means the read was issued;
     * the result arrives as onBatteryStatus, onBatteryStatusInvalid or onBatteryStatusFailed.
     */
    boolean readBattery(final String mac) {
        if (!mController.isConnected(mac)) {
            Log.e(DTAG, "Request to read battery status while not connected to " + mac + " - " + this);
            return false;
        }
        if (!hasBatterySupport(mac)) {
            Log.i(DTAG, "Battery reading not supported for " + mac + " - " + this);
            return false;
        }

        sendTrackerReadBattery(mac);
        return true;
    }

    private void sendDeviceCurrentTime(final String mac) {
        // Whole seconds since the epoch, cast to int; for example 5,500 ms becomes 5.
        int utcTime = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        Log.i(DTAG, "Sending current UTC Time: " + utcTime + " to " + mac + " - " + this);
        // Seven bytes: one command byte, then a timestamp TLV of type byte, length byte 4 and the
        // 4-byte little-endian seconds.
        ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0xE5);
        buffer.put((byte) TlvCore.TLV_TYPE_TIMESTAMP).put((byte) 4).putInt(utcTime);

        StringBuilder logBuild = new StringBuilder();
        logBuild.append("[");
        // array() is the whole backing array, so all seven bytes are logged even though the
        // position is at the end.
        for (final byte b : buffer.array()) {
            logBuild.append(String.format("%02X ", b));
        }
        Log.i(DTAG, "Current time Cmd data: " + logBuild.append("]").toString());

        // When the controller accepts the write, the outcome comes back through the write
        // callbacks, so nothing more is done here.
        if (sendWriteCmdData(mac, buffer)) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, 350 ms after posting, not when it was
                // created.
                if (mListener == null) {
                    return;
                }
                BleDevice device = mController.getBleDevice(mac);
                mListener.onTimeFailed(device);
            }
        };
        mHandler.postTaskDelayed(task, mac, 350);
    }

    private boolean sendDeviceBlink(final String mac, final LedBlinkParams params) {
        Log.i(DTAG, "Sending to " + mac + " - " + params + " - " + this);
        // Layout and size depend on the LEDs and pattern; see LedBlinkParams.toCmdData.
        ByteBuffer buffer = params.toCmdData();

        StringBuilder logBuild = new StringBuilder();
        logBuild.append("[");
        for (final byte b : buffer.array()) {
            logBuild.append(String.format("%02X ", b));
        }
        Log.i(DTAG, "Blink Cmd data: " + logBuild.append("]").toString());

        return sendWriteCmdData(mac, buffer);
    }

    private boolean sendReadActivityStream(final String mac, final long fromTime) {
        Log.i(DTAG, "Start reading activity stream from " + mac + " - " + this);
        // With fromTime 0 or negative only the command byte is sent (1 byte). A positive value
        // adds a 6-byte timestamp TLV, e.g. 90,000 ms is sent as 90 seconds in a 7-byte buffer.
        final int dataSize = (fromTime > 0 ? 1 + 1 + 4 : 0);
        ByteBuffer buffer = ByteBuffer.allocate(1 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0xD8);
        if (fromTime > 0) {
            int fromTimeSec = (int) TimeUnit.MILLISECONDS.toSeconds(fromTime);
            // Cmd is immediately followed by start date (seconds)
            buffer.put((byte) TlvCore.TLV_TYPE_TIMESTAMP)
                    .put((byte) 4).putInt(fromTimeSec);
        }

        return sendWriteCmdData(mac, buffer);
    }

    private void sendTrackerReadBattery(final String mac) {
        Log.i(DTAG, "Sending read battery for " + mac + " - " + this);

        final UUID service = mSettings.getCmdService();
        final UUID characteristic = mSettings.getBatteryCharacteristic();
        mController.readCharacteristic(mac, service, characteristic);
    }

    /**
     * Notifications are ignored unless the status response tagged this MAC with stream info. A
     * null or empty value marks the end of the stream: notifications are switched off and the
     * listener is told the stream ended. The tag is not cleared here.
     */
    private void onActivityStreamData(BleDevice device, BluetoothGattCharacteristic characteristic) {
        final String mac = device.getAddress();
        if (!(mHandler.getTag(mac) instanceof TlvActivityStreamInfo)) {
            return;
        }
        byte[] data = characteristic.getValue();
        if (data == null || data.length <= 0) {
            enableActivityStreamNotification(mac, false);
            if (mListener == null) {
                return;
            }
            mListener.onActivityStreamEnded(device);
            return;
        }
        if (mListener == null) {
            return;
        }
        mListener.onActivityStreamData(device, data);
    }

    private void enableActivityStreamNotification(final String mac, boolean enable) {
        mController.enableNotification(mac, mSettings.getCmdService(),
                mSettings.getStreamCharacteristic(), enable);
    }

    private void sendReadTLVStatus(final String mac) {
        UUID service = mSettings.getCmdService();
        UUID characteristic = mSettings.getCmdStatusCharacteristic();
        mController.readCharacteristic(mac, service, characteristic);
    }

    /**
     * All command writes pass through here; the result only says whether the controller accepted
     * the write.
     */
    private boolean sendWriteCmdData(final String mac, final ByteBuffer buffer) {
        UUID service = mSettings.getCmdService();
        UUID characteristic = mSettings.getCmdCharacteristic();
        return mController.writeCharacteristic(mac, service, characteristic, buffer);
    }

    /**
     * Parses the value sent on the command characteristic to see which command was acknowledged.
     * Time leads to onTimeSent. A blink with a pattern leads to onBlinkStarted, plus onBlinkEnded
     * after its duration when it is finite. A blink without a pattern ends at once. Any other
     * command, such as the stream request, schedules a status read 350 ms later.
     */
    private void onDeviceWriteTLVResponse(final BleDevice device, BluetoothGattCharacteristic characteristic) {
        final String mac = device.getAddress();
        if (characteristic.getValue() == null) {
            Log.i(DTAG, "Received null response on TLV write from " + mac + " - " + this);
            return;
        }
        else if (characteristic.getValue().length <= 0) {
            Log.i(DTAG, "Received empty response on TLV write from " + mac + " - " + this);
            return;
        }
        final TlvCore core = TlvCore.parse(characteristic.getValue());
        Log.i(DTAG, "TLV write response " + core + " from " + mac + " - " + this);
        if (mListener == null) {
            return;
        }
        if (core instanceof TlvTime) {
            mListener.onTimeSent(device);
        } else if (core instanceof TlvLedBlink) {
            TlvLedBlink tlvLedBlink = (TlvLedBlink) core;
            final LedBlinkParams params = tlvLedBlink.getParams();
            if (params.haveBlinkPattern()) {
                mListener.onBlinkStarted(device);
                if (params.isNotInfinite()) {
                    Runnable task = new Runnable() {
                        @Override public void run() {
                            // The listener may have been cleared while the end was pending.
                            if (mListener != null) {
                                mListener.onBlinkEnded(device);
                            }
                        }
                    };
                    // For example a 10 s blink posts the end 10,000 ms later; it is posted under
                    // the MAC, so a disconnect cancels it.
                    mHandler.postTaskDelayed(task, mac, params.getDurationMillis());
                }
            } else {
                mListener.onBlinkEnded(device);
            }
        } else {
            Runnable cmd = new Runnable() {
                @Override public void run() {
                    sendReadTLVStatus(mac);
                }
            };
            mHandler.postTaskDelayed(cmd, mac, 350);
        }
    }

    /**
     * The written value is parsed to tell which command failed. Time gives onTimeFailed, stream
     * info gives onActivityStreamFailed with the GATT status, and anything else, blink included,
     * is forwarded as onWriteFailed. A null or empty value reports nothing to the listener.
     */
    private void onDeviceWriteTLVFailed(final BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(DTAG, "Failed to write TLV to " + device + " - status: " + status + " - " + this);
        if (characteristic.getValue() == null) {
            Log.i(DTAG, "Received null response on TLV write...");
            return;
        }
        else if (characteristic.getValue().length <= 0) {
            Log.i(DTAG, "Received empty response on TLV write...");
            return;
        }

        TlvCore core = TlvCore.parse(characteristic.getValue());
        Log.i(DTAG, "TLV write failed " + core + " to " + device + " - " + this);
        if (mListener == null) {
            return;
        }
        if (core instanceof TlvTime) {
            mListener.onTimeFailed(device);
        } else if (core instanceof TlvActivityStreamInfo) {
            mListener.onActivityStreamFailed(device, status);
        } else {
            mListener.onWriteFailed(device, characteristic, status);
        }
    }

    /**
     * Handles the command-status read scheduled after a stream command write. For stream info it
     * reports start, denial or failure; other statuses are only reported when flagged as an
     * unknown command.
     */
    private void onDeviceReadTLVStatusResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
        final String mac = device.getAddress();
        if (characteristic.getValue() == null) {
            Log.i(DTAG, "Received null response on read Tracker TLV data from " + mac + " - " + this);
            return;
        }
        else if (characteristic.getValue().length <= 0) {
            Log.i(DTAG, "Received empty response on read Tracker TLV data from " + mac + " - " + this);
            return;
        }
        TlvCore core = TlvCore.parse(characteristic.getValue());
        Log.i(DTAG, "Received TLV status response " + core);
        if (mListener == null) {
            return;
        }

        if (core instanceof TlvActivityStreamInfo) {
            TlvActivityStreamInfo stream = (TlvActivityStreamInfo) core;
            Log.i(DTAG, "Activity stream status: " + stream);

            // A valid OK status reports start time and count first. It then either starts
            // notifications or, for an empty queue, ends the stream after 1000 ms.
            if (stream.isValid() && stream.isCmdStatusOK()) {
                mListener.onActivityStreamStarted(device, stream.getStartTime(), stream.getActivityCount());
                if (stream.hasActivity()) {
                    Runnable start = () -> enableActivityStreamNotification(mac, true);
                    // The tag is set before notifications are enabled so that onActivityStreamData
                    // accepts the first packet.
                    mHandler.setTag(mac, stream).postTaskDelayed(start, mac, 350);
                } else {
                    // Empty queue - stream complete with no further processing
                    Runnable complete = () -> {
                        if (mListener != null)
                            mListener.onActivityStreamEnded(device);
                    };
                    mHandler.postTaskDelayed(complete, mac, 1000);
                }
            } else if (stream.isCmdStatusDenied()) {
                Log.i(DTAG, "Cmd unauthorized...");
            } else {
                // -1 is passed as the status because there is no GATT status for a refused or
                // invalid stream reply.
                mListener.onActivityStreamFailed(device, -1);
            }
        } else if (core.isCmdUnknownStatus()) {
            Log.w(DTAG, "Unknown cmd Status received: " + core + " from " + mac + " - " + this);
            mListener.onTLVStatusCmdUnknown(device, core.getCmd());
        } else {
            Log.w(DTAG, "Unknown TLV Status response: " + core + " from " + mac + " - " + this);
        }
    }

    /**
     * A null or empty value returns without any listener call. Otherwise BicDeviceBatteryStatus
     * parses the bytes, and the listener gets either the readings or onBatteryStatusInvalid.
     */
    private void onDeviceReadBatteryResponse(BleDevice device, BluetoothGattCharacteristic characteristic) {
        final String mac = device.getAddress();
        if (characteristic.getValue() == null) {
            Log.i(DTAG, "Received null response on battery read from " + mac + " - " + this);
            return;
        }
        else if (characteristic.getValue().length <= 0) {
            Log.i(DTAG, "Received empty response on battery read from " + mac + " - " + this);
            return;
        }
        BicDeviceBatteryStatus battery = new BicDeviceBatteryStatus(characteristic.getValue());
        Log.i(DTAG, "Battery status response " + battery + " from " + mac + " - " + this);

        if (battery.isValid()) {
            final int percentage = battery.getPercent();
            final int voltage = battery.getVoltage();
            final int temperature = battery.getTemperature();
            final boolean isCharging = battery.isCharging();
            if (mListener != null) {
                // The argument order is voltage, temperature, percentage, charging, which differs
                // from the order of the locals above.
                mListener.onBatteryStatus(device, voltage, temperature, percentage, isCharging);
            }
        } else if (mListener != null) {
            mListener.onBatteryStatusInvalid(device);
        }
    }

    private void onDeviceReadBatteryFailed(BleDevice device) {
        Log.i(DTAG, "Failed to read battery from " + device + " - " + this);
        if (mListener != null) {
            mListener.onBatteryStatusFailed(device);
        }
    }
}

package com.lanvalio.bic.lighter.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.ble.bic.BicBleSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the lighter stand-in (see LighterDevice): the command service of bluetooth/Factory and
 * the lighter's state behind it.
 * <ul>
 * <li>command (write): a TLV command, first byte = command in the lower 6 bits, then items of
 * type, length, value (little-endian). The lighter runs it and puts its status on the status
 * characteristic: command | 0xC0, status byte.</li>
 * <li>time set (37): item 7 = UTC seconds; sets the lighter's clock.</li>
 * <li>LED blink (38): item 30 = LED mask (1 red, 2 green, 4 blue), 31 = pattern (0 off), 32 =
 * duration in seconds (0 or less: no end).</li>
 * <li>activity stream (24): item 7 = since (UTC seconds, none = all). The status then also holds
 * item 7 = the time of the first activity sent (the since time when none) and item 20 = the
 * count of bytes to download (the app sizes its progress by it); once the app turns the stream notifications on, the activities (6 bytes each: UTC
 * seconds, flame milliseconds as 16 bits) come in notifications of MTU - 3 bytes, then an empty
 * one.</li>
 * <li>any other command: status 2 (unknown command); a missing item: status 1 (bad parameter).</li>
 * <li>battery (read): 16 bits charging flag (bit 15) | millivolts, 16 bits temperature (degrees
 * C), 8 bits percent (0xFF when the lighter has no gauge).</li>
 * </ul>
 */
public final class LighterCommandService implements LighterService {

    private static final BicBleSettings SETTINGS = Factory.getSettings();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int CMD_ACTIVITY_STREAM = 24;
    private static final int CMD_TIME_SET = 37;
    private static final int CMD_BLINK_LED = 38;

    private static final int STATUS_OK = 0;
    private static final int STATUS_BAD_PARAM = 1;
    private static final int STATUS_CMD_UNKNOWN = 2;

    private static final int TYPE_TIMESTAMP = 7;
    private static final int TYPE_ACTIVITY_COUNT = 20;
    private static final int TYPE_LED_MASK = 30;
    private static final int TYPE_LED_PATTERN = 31;
    private static final int TYPE_DURATION = 32;

    /** Clock: UTC seconds set by the app, at this elapsed time. */
    private long mTimeSeconds = 0;
    private long mTimeSetAt = SystemClock.elapsedRealtime();

    private int mMillivolts = 3900;
    private int mPercent = -1;
    private static final int TEMPERATURE = 21;

    /** Stored activity: {UTC seconds, flame milliseconds}. */
    private final List<long[]> mActivity = new ArrayList<>();

    private int mLedMask = 0;
    private int mLedPattern = 0;
    /** Elapsed time the blink ends at, 0 for no end. */
    private long mLedUntil = 0;

    /** Activity prepared by a stream command, sent once the link turns notifications on. */
    private final Map<LighterLink, byte[]> mStreams = new HashMap<>();

    /**
     * @param percent -1 when the lighter has no gauge.
     */
    public LighterCommandService setBattery(int millivolts, int percent) {
        mMillivolts = millivolts;
        mPercent = percent;
        return this;
    }

    public LighterCommandService addActivity(long utcSeconds, int flameMillis) {
        mActivity.add(new long[]{utcSeconds, flameMillis});
        return this;
    }

    /** The lighter's clock, UTC seconds. */
    public long getTimeSeconds() {
        return mTimeSeconds + (SystemClock.elapsedRealtime() - mTimeSetAt) / 1000;
    }

    public int getLedMask() {
        return mLedMask;
    }

    public boolean isBlinking() {
        return mLedMask != 0 && mLedPattern != 0
                && (mLedUntil == 0 || SystemClock.elapsedRealtime() < mLedUntil);
    }

    @Override
    public BluetoothGattService create(LighterLink link) {
        final BluetoothGattService service = new BluetoothGattService(SETTINGS.getCmdService(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SETTINGS.getCmdCharacteristic(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(SETTINGS.getCmdStatusCharacteristic(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        final BluetoothGattCharacteristic stream = new BluetoothGattCharacteristic(
                SETTINGS.getStreamCharacteristic(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        stream.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(stream);
        // A read returns the battery as it is at that moment.
        service.addCharacteristic(new BluetoothGattCharacteristic(SETTINGS.getBatteryCharacteristic(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                return battery();
            }
        });
        return service;
    }

    @Override
    public void onWrite(LighterLink link, BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(SETTINGS.getCmdCharacteristic())) {
            return;
        }
        characteristic.getService().getCharacteristic(SETTINGS.getCmdStatusCharacteristic())
                .setValue(run(link, characteristic.getValue()));
    }

    @Override
    public void onNotify(LighterLink link, BluetoothGattCharacteristic characteristic, boolean enabled) {
        final byte[] data = enabled && characteristic.getUuid().equals(SETTINGS.getStreamCharacteristic())
                ? mStreams.remove(link) : null;
        if (data == null) {
            return;
        }
        final int size = link.getMtu() - 3;
        for (int i = 0; i < data.length; i += size) {
            link.notify(characteristic, Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        link.notify(characteristic, new byte[0]);
    }

    /** Runs a command; returns its status. */
    private byte[] run(LighterLink link, byte[] command) {
        final int cmd = command[0] & 0x3f;
        final Map<Integer, ByteBuffer> items = items(command);
        final ByteBuffer time = items.get(TYPE_TIMESTAMP);
        switch (cmd) {
            case CMD_TIME_SET:
                if (time == null) {
                    return status(cmd, STATUS_BAD_PARAM);
                }
                mTimeSeconds = time.getInt() & 0xffffffffL;
                mTimeSetAt = SystemClock.elapsedRealtime();
                return status(cmd, STATUS_OK);
            case CMD_BLINK_LED: {
                final ByteBuffer mask = items.get(TYPE_LED_MASK);
                if (mask == null) {
                    return status(cmd, STATUS_BAD_PARAM);
                }
                final ByteBuffer pattern = items.get(TYPE_LED_PATTERN);
                final ByteBuffer duration = items.get(TYPE_DURATION);
                final int seconds = (duration != null) ? duration.getInt() : 0;
                mLedMask = mask.get() & 0xff;
                mLedPattern = (pattern != null) ? pattern.get() & 0xff : 0;
                mLedUntil = (seconds > 0) ? SystemClock.elapsedRealtime() + seconds * 1000L : 0;
                return status(cmd, STATUS_OK);
            }
            case CMD_ACTIVITY_STREAM: {
                final long since = (time != null) ? time.getInt() & 0xffffffffL : 0;
                final ByteArrayOutputStream data = new ByteArrayOutputStream();
                long first = since;
                for (long[] activity : mActivity) {
                    if (activity[0] < since) {
                        continue;
                    }
                    first = (data.size() == 0) ? activity[0] : first;
                    data.write(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt((int) activity[0]).putShort((short) activity[1]).array(), 0, 6);
                }
                mStreams.put(link, data.toByteArray());
                return ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                        .put(status(cmd, STATUS_OK))
                        .put((byte) TYPE_TIMESTAMP).put((byte) 4).putInt((int) first)
                        .put((byte) TYPE_ACTIVITY_COUNT).put((byte) 4).putInt(data.size())
                        .array();
            }
            default:
                return status(cmd, STATUS_CMD_UNKNOWN);
        }
    }

    /** The items of a command by type, each a little-endian buffer over its value. */
    private static Map<Integer, ByteBuffer> items(byte[] command) {
        final Map<Integer, ByteBuffer> items = new HashMap<>();
        for (int i = 1; i + 1 < command.length; i += 2 + (command[i + 1] & 0xff)) {
            final int length = command[i + 1] & 0xff;
            if (i + 2 + length <= command.length) {
                items.put(command[i] & 0xff, ByteBuffer.wrap(command, i + 2, length).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
        return items;
    }

    private static byte[] status(int cmd, int status) {
        return new byte[]{(byte) (cmd | 0xc0), (byte) status};
    }

    private byte[] battery() {
        return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (mMillivolts & 0x7fff))
                .putShort((short) TEMPERATURE)
                .put((byte) mPercent)
                .array();
    }
}

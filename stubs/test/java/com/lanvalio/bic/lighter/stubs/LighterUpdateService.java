package com.lanvalio.bic.lighter.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.ble.bic.BicBleSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Part of the lighter stand-in (see LighterDevice): the firmware update service of
 * bluetooth/Factory and the firmware the lighter runs. It is the device side of the transfer that
 * com.lanvalio.ble.upuzz.UpdateController documents (numbers little-endian, unsigned):
 * <ul>
 * <li>status (read, notify): state (0 runs its firmware, 1 receives, 2 image checked, 3 image
 * refused), image bytes received (4), build of the running firmware (4), its version (US-ASCII,
 * to the end).</li>
 * <li>command (write): BEGIN 0x01, flags (bit 0: acknowledge), length (4), CRC-32 (4), build
 * (4), n, version (n) starts an image; DATA 0x02, offset (4), bytes adds to it when the offset is
 * the count received (else the image is refused), then notifies the status when acknowledges
 * were asked and the app turned the notifications on; END 0x03 checks length and CRC.</li>
 * <li>a checked image is run after {@link #REBOOT_MS}: the lighter drops its connections and
 * comes back on the new build and version.</li>
 * </ul>
 */
public final class LighterUpdateService implements LighterService {

    /** Time from a checked image to the reboot that drops the connections. */
    public static final long REBOOT_MS = 500;

    private static final BicBleSettings SETTINGS = Factory.getSettings();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int STATE_RUNNING = 0;
    private static final int STATE_RECEIVING = 1;
    private static final int STATE_CHECKED = 2;
    private static final int STATE_REFUSED = 3;

    private final LighterDevice mDevice;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /** Links that turned the status notifications on. */
    private final Set<LighterLink> mNotified = new HashSet<>();

    private String mVersion = "lighter-1.9.0";
    private long mBuild = 105800000L;

    private int mState = STATE_RUNNING;
    private boolean isAck = false;
    private byte[] mImage = new byte[0];
    private int mReceived = 0;
    private long mCrc = 0;
    private long mNewBuild = 0;
    private String mNewVersion = null;
    /** Images the lighter has run, for the tests. */
    private int mUpdates = 0;

    LighterUpdateService(LighterDevice device) {
        mDevice = device;
    }

    /** Sets the firmware the lighter runs. */
    public LighterUpdateService setFirmware(String version, long build) {
        mVersion = version;
        mBuild = build;
        return this;
    }

    public String getVersion() {
        return mVersion;
    }

    public long getBuild() {
        return mBuild;
    }

    /** Count of images taken and run. */
    public int getUpdates() {
        return mUpdates;
    }

    @Override
    public BluetoothGattService create(LighterLink link) {
        final BluetoothGattService service = new BluetoothGattService(SETTINGS.getUpdateService(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A read returns the status as it is at that moment.
        final BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(
                SETTINGS.getUpdateStatusCharacteristic(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                return status();
            }
        };
        status.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(status);
        service.addCharacteristic(new BluetoothGattCharacteristic(SETTINGS.getUpdateCmdCharacteristic(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    @Override
    public void onNotify(LighterLink link, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (enabled) {
            mNotified.add(link);
        } else {
            mNotified.remove(link);
        }
    }

    @Override
    public void onWrite(LighterLink link, BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(SETTINGS.getUpdateCmdCharacteristic())) {
            return;
        }
        final ByteBuffer cmd = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
        switch (cmd.get()) {
            case 0x01:
                isAck = (cmd.get() & 0x01) != 0;
                mImage = new byte[cmd.getInt()];
                mCrc = cmd.getInt() & 0xffffffffL;
                mNewBuild = cmd.getInt() & 0xffffffffL;
                final byte[] version = new byte[cmd.get() & 0xff];
                cmd.get(version);
                mNewVersion = new String(version, StandardCharsets.US_ASCII);
                mReceived = 0;
                mState = STATE_RECEIVING;
                break;
            case 0x02:
                final int offset = cmd.getInt();
                if (mState != STATE_RECEIVING || offset != mReceived || cmd.remaining() > mImage.length - offset) {
                    mState = STATE_REFUSED;
                } else {
                    mReceived += cmd.remaining();
                    cmd.get(mImage, offset, cmd.remaining());
                }
                if (isAck && mNotified.contains(link)) {
                    link.notify(characteristic.getService().getCharacteristic(SETTINGS.getUpdateStatusCharacteristic()), status());
                }
                break;
            case 0x03:
                final CRC32 crc = new CRC32();
                crc.update(mImage, 0, mReceived);
                if (mState == STATE_RECEIVING && mReceived == mImage.length && crc.getValue() == mCrc) {
                    mState = STATE_CHECKED;
                    mMain.postDelayed(this::reboot, REBOOT_MS);
                } else {
                    mState = STATE_REFUSED;
                }
                break;
            default:
                break;
        }
    }

    /** Runs the checked image: the connections drop, the new firmware runs. */
    private void reboot() {
        mDevice.disconnect();
        mVersion = mNewVersion;
        mBuild = mNewBuild;
        mState = STATE_RUNNING;
        mReceived = 0;
        mUpdates++;
    }

    private byte[] status() {
        final byte[] version = mVersion.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(9 + version.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) mState).putInt(mReceived).putInt((int) mBuild).put(version).array();
    }
}

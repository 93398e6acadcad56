/*
 * Wraps a BleDevice with app-side state: pairing and blink progress as int constants, firmware
 * version strings set by callers, and whether the device is a MegaLighter, read once from its
 * name. Setters are synchronized and return this so calls can be chained; getters read fields
 * without locking. Equality and hash use only the wrapped device, so BicDevices can find the
 * stored wrapper for a device by building a fresh one.
 */
package com.lanvalio.bic.lighter.bluetooth;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanvalio.ble.core.BleDevice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BicDeviceWrapper
{
    /**
     * Set once at construction from the name prefix "CML_"; updateFrom does not recompute it. A
     * null name gives false.
     */
    private final boolean isMegaLighter;
    private BleDevice device;

    @Retention(RetentionPolicy.SOURCE)
    @interface PairingState {}
    public static final int PAIRING_STATE_IDLE          = 0;
    public static final int PAIRING_STATE_CONNECTING    = 1;
    public static final int PAIRING_STATE_DONE          = 2;
    private int mPairingState = PAIRING_STATE_IDLE;

    @Retention(RetentionPolicy.SOURCE)
    @interface BlinkState {}
    public static final int BLINK_STATE_IDLE        = 0;
    public static final int BLINK_STATE_CONNECTING  = 1;
    public static final int BLINK_STATE_STARTED     = 2;
    private int mBlinkState = BLINK_STATE_IDLE;

    private String mVersion = null;
    private String mVersionBuild = null;

    /**
     * dev must not be null, since its name is read here.
     */
    BicDeviceWrapper(BleDevice dev)
    {
        device = dev;
        String name = dev.getName();
        isMegaLighter = name != null && name.startsWith("CML_");
    }

    /**
     * Swaps in the new device and keeps the pairing, blink and version state.
     */
    public synchronized BicDeviceWrapper updateFrom(BleDevice dev)
    {
        device = dev;
        return this;
    }

    public synchronized BicDeviceWrapper setPairingDone()
    {
        mPairingState = PAIRING_STATE_DONE;
        return this;
    }

    public synchronized BicDeviceWrapper setPairingConnecting()
    {
        mPairingState = PAIRING_STATE_CONNECTING;
        return this;
    }

    public synchronized BicDeviceWrapper setPairingIdle()
    {
        mPairingState = PAIRING_STATE_IDLE;
        return this;
    }

    public boolean isPaired() {
        return mPairingState == PAIRING_STATE_DONE;
    }

    public boolean hasPairingConnecting() {
        return mPairingState == PAIRING_STATE_CONNECTING;
    }

    public synchronized BicDeviceWrapper setBlinkStarted()
    {
        mBlinkState = BLINK_STATE_STARTED;
        return this;
    }

    public synchronized BicDeviceWrapper setBlinkEnded()
    {
        mBlinkState = BLINK_STATE_IDLE;
        return this;
    }

    public synchronized BicDeviceWrapper setBlinkConnecting()
    {
        mBlinkState = BLINK_STATE_CONNECTING;
        return this;
    }

    public boolean hasBlinkIdle()
    {
        return mBlinkState == BLINK_STATE_IDLE;
    }

    public boolean hasBlinkStarted()
    {
        return mBlinkState == BLINK_STATE_STARTED;
    }

    public boolean hasBlinkConnecting()
    {
        return mBlinkState == BLINK_STATE_CONNECTING;
    }

    /**
     * The return value carries the source-only BlinkState marker, so it is one of the BLINK_STATE
     * constants.
     */
    public @BlinkState int getBlinkState()
    {
        return mBlinkState;
    }

    /**
     * Keeps the last five characters and removes the colons, so "AA:BB:CC:DD:EE:FF" becomes
     * "EE:FF" and then "EEFF". The address must have at least five characters.
     */
    public String getAddressPretty()
    {
        String a = device.getAddress();
        return a.substring(a.length()-5).replace(":","");
    }

    public String getAddress()
    {
        return device.getAddress();
    }

    /**
     * Uses an exact, case-sensitive string comparison, and returns false when no device is held.
     */
    public boolean hasMacAddress(String mac)
    {
        return device != null && device.getAddress().equals(mac);
    }

    public boolean isConnected()
    {
        return device != null && device.isConnected();
    }

    @Nullable
    public String getVersion() {
        return mVersion;
    }

    public synchronized BicDeviceWrapper setVersion(String version) {
        mVersion = version;
        return this;
    }

    @Nullable
    public String getVersionBuild() {
        return mVersionBuild;
    }

    /**
     * Parses mVersionBuild as hexadecimal, so "1A" gives 26. Null, empty or non-hex text throws,
     * the exception is caught, and the result stays 0.
     */
    public long getVersionBuildNumber() {
        long l = 0;

        try {
            l = Long.valueOf(mVersionBuild, 16);
        } catch(Throwable t) {
            // Invalid number.
        }

        return l;
    }

    public synchronized BicDeviceWrapper setVersionBuild(String versionBuild) {
        mVersionBuild = versionBuild;
        return this;
    }

    /**
     * Same as the package-private constructor, for callers outside this package.
     */
    public static BicDeviceWrapper allocate(BleDevice bleDevice)
    {
        return new BicDeviceWrapper(bleDevice);
    }

    public boolean isMegaLighter() { return isMegaLighter; }

    @Nonnull
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("address", device.getAddress())
                .add("connected", device.isConnected())
                .add("paring", toStringPairingState())
                .add("blink", toStringBlinkState())
                .toString();
    }

    /**
     * Hashes the device only, to match equals.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(device);
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if ((obj instanceof BicDeviceWrapper) == false)
        {
            return false;
        }
        else
        {
            BicDeviceWrapper other = (BicDeviceWrapper) obj;
            // Two wrappers around the same device are equal whatever their pairing, blink or
            // version state.
            return Objects.equal(device, other.device);
        }
    }

    private String toStringBlinkState()
    {
        String s;
        // Any value outside the three constants prints as "unknown".
        switch(mBlinkState)
        {
            default: s = "unknown"; break;
            case BLINK_STATE_IDLE: s = "idle"; break;
            case BLINK_STATE_CONNECTING: s = "connecting"; break;
            case BLINK_STATE_STARTED: s = "started"; break;
        }
        return s;
    }

    private String toStringPairingState()
    {
        String s;
        switch(mPairingState)
        {
            default: s = "unknown"; break;
            case PAIRING_STATE_IDLE: s = "idle"; break;
            case PAIRING_STATE_CONNECTING: s = "connecting"; break;
            case PAIRING_STATE_DONE: s = "done"; break;
        }
        return s;
    }
}

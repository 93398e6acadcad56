package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.Range;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.ble.core.BleDevice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Partially synchronized business model data for session.
 */
public final class Session extends ViewModel {

    /** Regexp for "x.y.z" version string. */
    private static final transient StringBuilder mPrettyVersionPatternBuild1
            = new StringBuilder().append(".*-").append("([0-9]+)").append("(\\.)").append("([0-9]+)").append("(\\.)").append("([0-9]+)").append(".*");
    /**
     * Needs a "-" followed by three dot-separated numbers. The greedy prefix takes the last such
     * "-". For example "fw-1.20.3-rc" gives "1.20.3"; the dots are captured so the output keeps
     * them.
     */
    private static final transient Pattern mPrettyVersionPattern1
            = Pattern.compile(mPrettyVersionPatternBuild1.toString());

    /** Regexp for "x.y" version string. */
    private static final transient StringBuilder mPrettyVersionPatternBuild2
            = new StringBuilder().append(".*-").append("([0-9]+)").append("(\\.)").append("([0-9]+)").append(".*");
    /**
     * Needs a "-" followed by two dot-separated numbers. For example "fw-4.5" gives "4.5".
     */
    private static final transient Pattern mPrettyVersionPattern2
            = Pattern.compile(mPrettyVersionPatternBuild2.toString());

    /** Version build numbers supporting data-collect. */
    private static final transient Range<Long> mDataCollectBuildNumbers
            = Range.greaterThan(105821034L);

    /** Bluetooth lighter session data, live-read-only. */
    private final MutableLiveData<BicDeviceWrapper> mLighter = new MutableLiveData<>();

    /** Data Collection Session state. */
    private final MutableLiveData<BicDeviceDataCollectState> mDataCollectState = new MutableLiveData<>();

    /** Battery state from lighter telemetry; null until lighter is reporting. */
    private final MutableLiveData<BicDeviceBatteryStatus> mBatteryStatus = new MutableLiveData<>();

    /** Updates data collection state. */
    public void setDataCollectState(BicDeviceDataCollectState state) {
        // postValue may be called from any thread. The has* checks read getValue, which shows the
        // new state only after the main thread dispatches it.
        mDataCollectState.postValue(state);
    }

    /** Gets data collection state. */
    @Nonnull
    public BicDeviceDataCollectState getDataCollectState() {
        final BicDeviceDataCollectState state = mDataCollectState.getValue();
        // Never returns null: a state that was never set reads as UNKNOWN.
        return state == null ? BicDeviceDataCollectState.DATA_COLLECT_STATE_UNKNOWN : state;
    }

    /** Tells data collection status. */
    public boolean hasDataCollectNetworkError() {
        // A state that was never set is null and matches none of these checks.
        return mDataCollectState.getValue() == BicDeviceDataCollectState.DATA_COLLECT_STATE_UPLOAD_ERROR;
    }

    /** Tells data collection status. */
    public boolean hasDataCollectUploadPending() {
        return mDataCollectState.getValue() == BicDeviceDataCollectState.DATA_COLLECT_STATE_UPLOAD_STARTED;
    }


    /** Tells data collection status. */
    public boolean hasDataCollectUploadComplete() {
        return mDataCollectState.getValue() == BicDeviceDataCollectState.DATA_COLLECT_STATE_UPLOAD_COMPLETE;
    }

    /** Registers data collection state observer.  Expected from main thread. */
    public void observe(@Nonnull LifecycleOwner from,
                        @Nonnull BicDataCollectObserver observer) {
        mDataCollectState.observe(from, observer);
    }

    /** Sets lighter wrapper.  Expected from main thread. */
    public void setLighter(BicDeviceWrapper wrapper) {
        // LiveData.setValue must run on the main thread.
        mLighter.setValue(wrapper);
    }

    /** Updates lighter instance from scan results. */
    public synchronized void update(BleDevice fromScan) {
        // Only the first scan result allocates a wrapper and notifies observers. Later results
        // change the existing wrapper in place, and observers are not notified. Because of
        // setValue, this must be called on the main thread.
        final BicDeviceWrapper current = mLighter.getValue();
        if (current == null) {
            // No lighter found in current session.
            // Allocates new item based on current scan results.
            final BicDeviceWrapper next = BicDeviceWrapper.allocate(fromScan);
            mLighter.setValue(next);
        } else {
            // Lighter allocated in current session.
            // Updates current instance with new scan results.
            current.updateFrom(fromScan);
        }
    }

    /** Be aware of threading issues!  Gets lighter instance; may be null. */
    public BicDeviceWrapper getLighter() {
        return mLighter.getValue();
    }

    /** Be aware of threading issues!  Gets lighter version string, may be null. */
    @Nullable
    public String getLighterVersion() {
        final BicDeviceWrapper lighter = mLighter.getValue();
        return lighter != null ? lighter.getVersion() : null;
    }

    /** Be aware of threading issues!  Gets lighter pretty string.  */
    @Nonnull
    public String getLighterVersionPretty() {
        final BicDeviceWrapper lighter = mLighter.getValue();
        return getVersionPretty(lighter != null ? lighter.getVersion() : null);
    }

    /** Formats version pattern into "x.y.z" or "x.y". */
    private String getVersionPretty(String version) {
        final StringBuilder sb = new StringBuilder();
        // use a default in case version string may not have been retrieved yet
        if ((version == null) || (version.isEmpty())) {
            // "x.x.x" has no "-", so it matches neither pattern and is returned as it is.
            version = "x.x.x";
        }
        // matchers must be rebuilt at each call due to concurrency
        try {
            final Matcher matcher1 = mPrettyVersionPattern1.matcher(version);
            final Matcher matcher2 = mPrettyVersionPattern2.matcher(version);
            // Pattern 1 is tried first because pattern 2 also matches three-part versions but
            // drops the last number: "fw-1.2.3" would give "1.2".
            if (matcher1.matches()) {
                // options 1 with x.y.z version pattern in last values
                sb.append(matcher1.group(1)).append(matcher1.group(2))
                        .append(matcher1.group(3)).append(matcher1.group(4))
                        .append(matcher1.group(5));
            } else if (matcher2.matches()) {
                // options 2 with x.y version pattern in last values
                sb.append(matcher2.group(1)).append(matcher2.group(2))
                        .append(matcher2.group(3));
            } else {
                // in any odd case use the untouched version string
                sb.append(version);
            }
        } catch (Throwable e) {
            // in any other case use the untouched version string
            sb.append(version);
        }
        return sb.toString();
    }

    /** Be aware of threading issues!  Gets lighter build string, may be null. */
    @Nullable
    public String getLighterVersionBuild() {
        final BicDeviceWrapper lighter = mLighter.getValue();
        return lighter != null ? lighter.getVersionBuild() : null;
    }

    /** Tells if data-collection feature is supported by lighter. */
    public boolean hasDataCollectionSupport() {
        final BicDeviceWrapper lighter = mLighter.getValue();
        // Without a lighter the build number is 0, which falls outside the range, so support is
        // reported false.
        final long versionBuild = lighter != null ? lighter.getVersionBuildNumber() : 0;
        // The range is exclusive: the bound itself is not supported.
        return mDataCollectBuildNumbers.contains(versionBuild);
    }

    /** Be aware of threading issues!  Gets lighter address string, may be null. */
    @Nullable
    public String getLighterAddressPretty() {
        final BicDeviceWrapper lighter = mLighter.getValue();
        return lighter != null ? lighter.getAddressPretty() : null;
    }

    /** Be aware of threading issues!  Gets lighter address string. */
    @Nonnull
    public String getLighterAddress() {
        // Requires a lighter to be set; there is no null check here, unlike
        // getLighterAddressPretty.
        return mLighter.getValue().getAddress();
    }

    /** Tells if lighter device is from Mega line. */
    public boolean isMegaLighter() {
        // Requires a lighter to be set; there is no null check.
        return mLighter.getValue().isMegaLighter();
    }

    /** Updates battery state.  Expected from main thread. */
    public void setBattery(final int voltage,
                           final int temperature,
                           final int percentage,
                           final boolean isCharging) {
        final BicDeviceBatteryStatus bat = new BicDeviceBatteryStatus(
                voltage,
                temperature,
                percentage,
                isCharging);
        // Replaces the whole status. LiveData.setValue must run on the main thread.
        mBatteryStatus.setValue(bat);
    }

    /** Gets battery status from null reference. */
    public boolean hasBattery() {
        return mBatteryStatus.getValue() != null;
    }

    /** Gets battery charging from null reference. */
    public boolean hasBatteryCharging() {
        final BicDeviceBatteryStatus bat = mBatteryStatus.getValue();
        return (bat != null) && bat.isCharging();
    }

    /** Gets battery percent or -1 if no battery state registered. */
    public int getBatteryPercent() {
        final BicDeviceBatteryStatus bat = mBatteryStatus.getValue();
        return (bat != null) ? bat.getPercent() : -1;
    }

    /** Gets battery temperature or -999 if no battery state registered. */
    public int getBatteryTemperature() {
        final BicDeviceBatteryStatus bat = mBatteryStatus.getValue();
        return (bat != null) ? bat.getTemperature(): -999;
    }

    /** Gets battery voltage or 0 if no battery state registered. */
    public int getBatteryVoltage() {
        final BicDeviceBatteryStatus bat = mBatteryStatus.getValue();
        return (bat != null) ? bat.getVoltage() : 0;
    }
}

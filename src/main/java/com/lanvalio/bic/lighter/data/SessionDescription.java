/*
 * Top-level record for a recorded session: a placeholder user, the creation time in milliseconds,
 * and a lighter section that holds the device list, activity count and optional survey.
 * Construction passes every input down to that section, and battery values set later are forwarded
 * to the lighter's device entry.
 */
package com.lanvalio.bic.lighter.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;

public final class SessionDescription {
    private final UserInfo User = UserInfo.from();
    /**
     * Wall-clock time of construction in milliseconds; separate from the timestamp argument, which
     * the activity part stores in seconds.
     */
    private final long Timestamp = System.currentTimeMillis();
    private final SessionDescriptionLighter Lighter;

    public SessionDescription(@Nullable BicDeviceWrapper device,
                              @NonNull String appVersion,
                              @Nullable String appId,
                              @Nullable String appToken,
                              long timestamp,
                              int samplesCount,
                              @Nullable SessionDescriptionSurvey survey) {
        Lighter = new SessionDescriptionLighter(
                device,
                appVersion,
                appId,
                appToken,
                timestamp,
                samplesCount,
                survey);
    }

    public SessionDescription(
            @Nullable BicDeviceWrapper device,
            @NonNull String appVersion,
            @Nullable String appId,
            @Nullable String appToken,
            long timestamp,
            int samplesCount) {
        // Same as the full constructor, with no survey.
        this(device, appVersion, appId, appToken, timestamp, samplesCount, null);
    }

    public void setLighterBattery(int voltage, int temperature, int percent) {
        Lighter.setLighterBattery(voltage, temperature, percent);
    }
}

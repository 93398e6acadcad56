/*
 * Groups the two devices of a session, the lighter and the phone app, with the activity count and
 * an optional survey. The lighter entry is kept in its own field and also as the first element of
 * the device list, so battery updates made through the field show up in that list.
 */
package com.lanvalio.bic.lighter.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.ImmutableList;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;

import java.util.List;

public final class SessionDescriptionLighter {
    /**
     * Transient, so Java serialization skips it; it serves only as a handle for updating the entry
     * that Devices also holds.
     */
    private final transient DeviceInfo lighter;
    private final List<DeviceInfo> Devices;
    private final SessionDescriptionActivity Activity;
    private @Nullable
    final SessionDescriptionSurvey Survey;

    SessionDescriptionLighter(@Nullable BicDeviceWrapper lighter,
                              @NonNull String appVersion,
                              @Nullable String appId,
                              @Nullable String appToken,
                              long timestamp, int samplesCount,
                              @Nullable SessionDescriptionSurvey survey) {
        this.lighter = DeviceInfo.from(lighter);
        // Fixed order: the lighter first, then the app; the list cannot be changed after this.
        this.Devices = ImmutableList.of(this.lighter, DeviceInfo.forApp(appVersion, appId, appToken));
        this.Activity = new SessionDescriptionActivity(timestamp, samplesCount);
        this.Survey = survey;
    }

    void setLighterBattery(int voltage, int temperature, int percent) {
        lighter.setBattery(voltage, temperature, percent);
    }

}

/*
 * Describes one device in a session: either the lighter, built from a connected device wrapper, or
 * the phone running the app, built from Android build properties. Both go through one constructor,
 * which normalizes the hardware address, and a battery reading can be attached later.
 */
package com.lanvalio.bic.lighter.data;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;

public final class DeviceInfo {
    private final String Type;
    private final String HwAddr;
    private final String Version;
    private final Long FwId;
    private final String AppId;
    private final String Token;
    private DeviceInfoBattery Battery = null;

    DeviceInfo(
            @NonNull String type,
            @NonNull String hwAddr,
            @NonNull String version,
            @Nullable Long firmwareId,
            @Nullable String appId,
            @Nullable String appToken) {
        Type = type;
        // Colons are removed and letters lowered, e.g. "AA:BB:CC:11:22:33" becomes "aabbcc112233";
        // the app's brand-maker-model id is lowercased the same way.
        HwAddr = hwAddr.replace(":", "").toLowerCase();
        Version = version;
        FwId = firmwareId;
        AppId = appId;
        Token = appToken;
    }

    void setBattery(int voltage, int temperature, int percent) {
        // A voltage of zero or less clears any earlier battery reading instead of storing it.
        if (voltage > 0) {
            Battery = new DeviceInfoBattery(voltage, temperature, percent);
        } else {
            Battery = null;
        }
    }

    static DeviceInfo from(@Nullable BicDeviceWrapper device) {
        String address = "00:00:00:00:00:00";
        String firmware = "unknown-version";
        long firmwareId = 0L;
        // Without a device, a fixed placeholder address and version text are used and the firmware
        // id stays zero.
        if (device != null) {
            address = device.getAddress();
            firmware = device.getVersion();
            firmwareId = device.getVersionBuildNumber();
        }
        return new DeviceInfo("Lighter", address, firmware, firmwareId, null, null);
    }

    static DeviceInfo forApp(@NonNull String version, @Nullable String appId, @Nullable String appToken) {
        // Missing or empty build fields become "unknown", so no part of the id is blank.
        String brand = Build.BRAND != null && !Build.BRAND.isEmpty() ? Build.BRAND : "unknown";
        String manufacturer = Build.MANUFACTURER != null && !Build.MANUFACTURER.isEmpty() ? Build.MANUFACTURER : "unknown";
        String model = Build.MODEL != null && !Build.MODEL.isEmpty() ? Build.MODEL : "unknown";
        String deviceId = String.format("%s-%s-%s", brand, manufacturer, model);
        // Example: version "1.2" on release "13" with SDK 33 gives "1.2-13-33".
        String appVersion = String.format("%s-%s-%s", version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        return new DeviceInfo("Android", deviceId, appVersion, null, appId, appToken);
    }
}

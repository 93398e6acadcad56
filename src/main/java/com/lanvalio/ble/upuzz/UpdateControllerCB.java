package com.lanvalio.ble.upuzz;

import androidx.annotation.NonNull;

import com.lanvalio.ble.core.BleDevice;

/**
 * Callback base with empty defaults, so a listener overrides only the events it needs. Every
 * callback runs on the main thread.
 */
public class UpdateControllerCB {

    public void onBTDisabled() {}
    public void onBTEnabled() {}

    /**
     * The file id is the update URL.
     */
    public void onDownloading(@NonNull String fileId) {}
    public void onDownloadComplete(@NonNull String fileId) {}

    /**
     * retryCount counts the failed downloads in a row: 1 for the first failure. A successful
     * download starts the count again.
     */
    public void onDownloadFailed(@NonNull String fileId, int retryCount) {}

    /**
     * The id is the device mac address.
     */
    public void onConnecting(@NonNull String id) {}
    public void onConnected(@NonNull BleDevice device) {}

    /**
     * waiting is true when the disconnect was expected: the device reboots into its new image.
     */
    public void onDisconnected(@NonNull BleDevice device, boolean waiting) {}

    /**
     * The device runs the given firmware version and build, either from the start (no transfer)
     * or after its reboot.
     */
    public void onUpdate(@NonNull BleDevice device, String fileVersion, long build) {}

    /**
     * The transfer starts: component is the version string of the image being sent, and the
     * number its build.
     */
    public void onUpdating(@NonNull BleDevice device, String component, long build) {}

    /**
     * The whole image is sent; the device checks it before it reboots.
     */
    public void onUpdating(@NonNull BleDevice device) {}

    /**
     * The update failed: component is the version string of the image, and the number its build.
     */
    public void onUpdateFailure(@NonNull BleDevice device, String component, long build) {}

    /**
     * progress goes from 0 to 1: bytes of the image acknowledged by the device over its size.
     */
    public void onUpdateProgressChanged(@NonNull BleDevice device, float progress) {}

    /**
     * The status of the rebooted device is being read again.
     */
    public void onUpdateStatusPolling(@NonNull BleDevice device) {}
}

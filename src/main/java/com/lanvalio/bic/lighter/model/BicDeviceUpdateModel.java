/*
 * ViewModel that tracks a device update as two LiveData values: an observable BicDeviceUpdateState
 * and an unobserved BicDeviceUpdateInfo. Observers are notified only through state changes and
 * read URL, MAC, version, build or progress back through the getters. setInfo starts each update
 * and reset clears it. Every method uses setValue, so all calls belong on the main thread.
 */
package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import javax.annotation.Nonnull;

public class BicDeviceUpdateModel extends ViewModel {
	private final MutableLiveData<BicDeviceUpdateState> mState;
	private final MutableLiveData<BicDeviceUpdateInfo> mInfo;

	// Constructor
	public BicDeviceUpdateModel() {
		mState = new MutableLiveData<>(BicDeviceUpdateState.STATE_UNKNOWN);
		mInfo = new MutableLiveData<>();
	}

	// Observer methods
	public void observe(@Nonnull LifecycleOwner lifecycleOwner, @Nonnull BicDeviceUpdateStateObserver observer) {
		mState.observe(lifecycleOwner, observer);
	}

	public void removeObserver(@Nonnull BicDeviceUpdateStateObserver observer) {
		mState.removeObserver(observer);
	}

	public void reset() {
		// Info is cleared before the state changes, so an observer reacting to STATE_UNKNOWN
		// already sees hasNoInfo() as true.
		mInfo.setValue(null);
		mState.setValue(BicDeviceUpdateState.STATE_UNKNOWN);
	}

	public void setInfo(@Nonnull String mac, @Nonnull String url, boolean requiresWritesAck) {
		// The record is stored before the state is set, so an observer woken by STATE_UNKNOWN
		// reads the new values.
		mInfo.setValue(new BicDeviceUpdateInfo(mac, url, requiresWritesAck));
		mState.setValue(BicDeviceUpdateState.STATE_UNKNOWN);
	}

	public boolean hasNoInfo() {
		return mInfo.getValue() == null;
	}

	public void setStateDownloading() {
		mState.setValue(BicDeviceUpdateState.STATE_DOWNLOADING);
	}

	public void setStateDownloadCompleted() {
		mState.setValue(BicDeviceUpdateState.STATE_DOWNLOAD_COMPLETE);
	}

	public void setStateDownloadError() {
		mState.setValue(BicDeviceUpdateState.STATE_DOWNLOAD_ERROR);
	}

	public void setStateConnecting() {
		mState.setValue(BicDeviceUpdateState.STATE_CONNECTING);
	}

	public void setStateConnected() {
		mState.setValue(BicDeviceUpdateState.STATE_CONNECTED);
	}

	public void setStateRebooting() {
		mState.setValue(BicDeviceUpdateState.STATE_REBOOTING);
	}

	public void setStatePolling() {
		mState.setValue(BicDeviceUpdateState.STATE_POLLING);
	}

	public void setStateNoNetwork() {
		mState.setValue(BicDeviceUpdateState.STATE_NO_NETWORK);
	}

	public void setFirmwareInfo(String version, long build) {
		// Requires setInfo to have been called since the last reset; the record is changed in
		// place and then set again.
		BicDeviceUpdateInfo info = mInfo.getValue();
		// Build becomes lowercase hex without padding: 4779 formats as "    12ab" and trims to
		// "12ab".
		info.setBuild(String.format("%8x", build).trim());
		info.setVersion(version);
		mInfo.setValue(info);
	}

	public void setStateUpdated() {
		mState.setValue(BicDeviceUpdateState.STATE_UPDATED);
	}

	public void setStateUpdated(String version, long build) {
		setFirmwareInfo(version, build);
		mState.setValue(BicDeviceUpdateState.STATE_UPDATED);
	}

	public void setStateUpdating() {
		mState.setValue(BicDeviceUpdateState.STATE_UPDATING);
	}

	public void setStateUpdating(String version, long build) {
		setFirmwareInfo(version, build);
		mState.setValue(BicDeviceUpdateState.STATE_UPDATING);
	}

	public void setStateProgressChanged(float progress) {
		// Progress is stored before the state changes, so an observer of STATE_PROGRESS_CHANGED
		// reads the new value through getProgress().
		BicDeviceUpdateInfo info = mInfo.getValue();
		info.setProgress(progress);
		mInfo.setValue(info);
		mState.setValue(BicDeviceUpdateState.STATE_PROGRESS_CHANGED);
	}

	public void setStateBluetoothEnabled() {
		mState.setValue(BicDeviceUpdateState.STATE_BLUETOOTH_ENABLED);
	}

	public void setStateBluetoothDisabled() {
		mState.setValue(BicDeviceUpdateState.STATE_BLUETOOTH_DISABLED);
	}

	public void setStateUpdateFailed(String version, long build) {
		setFirmwareInfo(version, build);
		mState.setValue(BicDeviceUpdateState.STATE_UPDATE_FAILED);
	}

	public String getUrl() {
		// Each getter reads the current record and therefore needs setInfo first; hasNoInfo()
		// tells whether a record exists.
		return mInfo.getValue().getUrl();
	}

	public String getMac() {
		return mInfo.getValue().getMac();
	}

	public boolean requiresWritesAck() {
		return mInfo.getValue().requiresWritesAck();
	}

	public float getProgress() {
		return mInfo.getValue().getProgress();
	}

	public String getBuild() {
		return mInfo.getValue().getBuild();
	}

	public String getVersion() {
		return mInfo.getValue().getVersion();
	}
}

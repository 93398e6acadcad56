/*
 * Per-update record held by BicDeviceUpdateModel. The device MAC, the update URL and the
 * write-acknowledgement flag are fixed at construction. Version, build and progress start as null,
 * null and 0, and the model fills them in as the update runs.
 */
package com.lanvalio.bic.lighter.model;

final class BicDeviceUpdateInfo {
	private final String url;
	private final String mac;
	private final boolean requiresWritesAck;

	private String version = null;
	private String build = null;
	private float progress = 0f;

	BicDeviceUpdateInfo(String mac, String url, boolean requiresWritesAck) {
		this.mac = mac;
		this.url = url;
		this.requiresWritesAck = requiresWritesAck;
	}

	boolean requiresWritesAck() {
		return requiresWritesAck;
	}

	// Getters, Setters
	String getMac() {
		return mac;
	}

	String getUrl() {
		return url;
	}

	void setVersion(String version) {
		this.version = version;
	}

	String getVersion() {
		return version;
	}

	void setBuild(String build) {
		this.build = build;
	}

	String getBuild() {
		return build;
	}

	void setProgress(float progress) {
		this.progress = progress;
	}

	float getProgress() {
		return progress;
	}
}

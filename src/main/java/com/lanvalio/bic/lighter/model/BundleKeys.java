package com.lanvalio.bic.lighter.model;

/**
 * This class contains constant values used as bundle keys.
 */
public final class BundleKeys {

	/**
	 * Key for a device address passed in a Bundle; senders and readers must use this same
	 * constant.
	 */
	public static final String DEVICE_ADDRESS_KEY = "com.lanvalio.bic.ble.address";
}

/*
 * Callbacks that FCMServiceDispatcher invokes with each new token and each received data map.
 */
package com.lanvalio.bic.lighter.fcm;

import com.lanvalio.appkit.GenericServiceListener;

import java.util.Map;

public interface FCMServiceListener extends GenericServiceListener {
	void onTokenReceived(String token);
	void onMessageReceived(Map<String, String> data);
}

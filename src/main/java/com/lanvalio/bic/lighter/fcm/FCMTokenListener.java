/*
 * Callback that FCMEventDispatcher invokes with each token it dispatches.
 */
package com.lanvalio.bic.lighter.fcm;

import com.lanvalio.appkit.GenericEventListener;

public interface FCMTokenListener extends GenericEventListener {
	void onTokenReceived(String token);
}

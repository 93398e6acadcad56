/*
 * Moves FCMService callbacks onto the dispatcher's looper and fans them out to every
 * FCMServiceListener returned by filter. The service posts new tokens and received messages under
 * separate codes. handleMessage casts msg.obj back according to the code and calls onNewToken or
 * onMessageReceived, which pass on the token or the message's data map.
 */
package com.lanvalio.bic.lighter.fcm;

import android.os.Looper;
import android.os.Message;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;

import java.util.List;
import java.util.Map;

class FCMServiceDispatcher extends GenericEventDispatcher<GenericEventListener> {
	// -,- Debug -,-
	private final static String DTAG = "FCMServiceDispatcher";

	// -,- Parameters -,-
	private static final int  MSG_NEW_TOKEN = 0;
	private static final int  MSG_MESSAGE_RECEIVED = 1;

	FCMServiceDispatcher(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_NEW_TOKEN:
				final String token = (String) msg.obj;
				onNewToken(token);
				break;

			case MSG_MESSAGE_RECEIVED:
				// The cast matches postMessageReceived, which pairs this code with a
				// RemoteMessage.
				final RemoteMessage message = (RemoteMessage) msg.obj;
				onMessageReceived(message);
				break;

			default:
				break;
		}
	}

	void postNewToken(String token) {
		postEvent(MSG_NEW_TOKEN, token);
	}

	private void onNewToken(String token) {
		Log.i(DTAG, "FCM New Token received");

		final List<FCMServiceListener> listeners = filter(FCMServiceListener.class);
		for (FCMServiceListener listener : listeners)
			listener.onTokenReceived(token);
	}

	void postMessageReceived(RemoteMessage message) {
		postEvent(MSG_MESSAGE_RECEIVED, message);
	}

	private void onMessageReceived(RemoteMessage message) {
		final Map<String, String> data = message.getData();
		// Logs the whole data map as pretty JSON before any listener sees it.
		Log.i(DTAG, "Message received: "+ GsonUtils.mGsonPretty.toJson(data));

		final List<FCMServiceListener> listeners = filter(FCMServiceListener.class);
		for (FCMServiceListener listener : listeners)
			listener.onMessageReceived(data);
	}
}

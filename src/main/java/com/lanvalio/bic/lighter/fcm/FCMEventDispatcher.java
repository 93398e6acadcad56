/*
 * Bridges raw service events to app-level listeners. FCMManager registers it with FCMService, so
 * as an FCMServiceListener it receives tokens and data maps from FCMServiceDispatcher. Tokens go
 * to every FCMTokenListener returned by filter. A message's "payload" JSON is parsed into
 * FCMRemoteMessage; when its event is the questionnaire one, its data is parsed again into
 * FCMEventQuestionnaire, and the title and body go to each FCMEventListener. Tokens fetched by
 * FCMManager.requestToken come in through postTokenResult instead.
 */
package com.lanvalio.bic.lighter.fcm;

import android.os.Looper;
import android.os.Message;

import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;

import java.util.List;
import java.util.Map;

class FCMEventDispatcher extends GenericEventDispatcher<GenericEventListener> implements FCMServiceListener {
	// -,- Debug -,-
	private final static String DTAG = "FCMEventDispatcher";

	// -,- Parameters -,-
	private static final int  MSG_TOKEN_RESULT = 0;

	FCMEventDispatcher(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_TOKEN_RESULT:
				// The cast matches postTokenResult, which pairs this code with a String token.
				final String token = (String) msg.obj;
				onTokenReceived(token);
				break;

			default:
				break;
		}
	}

	void postTokenResult(String token) {
		postEvent(MSG_TOKEN_RESULT, token);
	}

	@Override
	public void onTokenReceived(final String token) {
		// Runs on whichever thread calls it: directly from FCMServiceDispatcher, or from
		// handleMessage after postTokenResult.
		final List<FCMTokenListener> listeners = filter(FCMTokenListener.class);
		for (FCMTokenListener listener : listeners)
			listener.onTokenReceived(token);
	}

	@Override
	public void onMessageReceived(Map<String, String> data) {
		final String fcmData = data.get("payload");
		final FCMRemoteMessage message;
		try {
			// If the "payload" key is missing, fcmData is null. isQuestionnaireEvent accepts a
			// null result, and any parse exception drops the message after logging it.
			message = GsonUtils.mGson.fromJson(fcmData, FCMRemoteMessage.class);
		} catch (Throwable e) {
			Log.e(DTAG, "Exception while parsing received data", e);
			return;
		}

		// -,- Package message according to the current event -,-
		if (isQuestionnaireEvent(message)) {
			onQuestionnaireEvent(message);
		} else {
			Log.e(DTAG, "Received unknown message "+message);
		}
	}

	private boolean isQuestionnaireEvent(final FCMRemoteMessage message) {
		final String event = message != null ? message.getEvent() : null;
		return "event-questionnaire-available".equals(event);
	}

	private void onQuestionnaireEvent(final FCMRemoteMessage message) {
		FCMEventQuestionnaire questionnaire;
		try {
			// Data is an untyped Object, so it is turned back into JSON and parsed as the
			// questionnaire shape; for example, data {"title":"T","message":"M"} reaches listeners
			// as ("T", "M").
			questionnaire = GsonUtils.mGson.fromJson(message.dataToString(), FCMEventQuestionnaire.class);
		} catch (Throwable e) {
			Log.e(DTAG, "Invalid zone event received", e);
			return;
		}

		// -,- Retrieve event data -,-
		if (questionnaire == null || questionnaire.isInvalid()) {
			Log.i(DTAG, "Invalid notification data received");
			return;
		}

		final String title = questionnaire.getTitle();
		final String body = questionnaire.getMessage();

		final List<FCMEventListener> listeners = filter(FCMEventListener.class);
		for (FCMEventListener listener : listeners) {
			listener.onQuestionnaireAvailable(title, body);
		}
	}

	@Override
	public void onServiceStarted() {
		Log.i(DTAG, "Service started...");
	}

	@Override
	public void onServiceStopped() {
		Log.i(DTAG, "Service stopped...");
	}
}

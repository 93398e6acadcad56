package com.lanvalio.bic.lighter.fcm;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.APPNotificationManager;
import com.lanvalio.bic.lighter.APPSettingsManager;

import javax.annotation.Nonnull;

/**
 * Manages Firebase Cloud Messaging.
 */
public class FCMService extends FirebaseMessagingService {
	// -,- Debug -,-
	private static final String DTAG = "FCMService";

	// -,- Instance -,-
	private static final FCMServiceDispatcher mDispatcher = new FCMServiceDispatcher(Looper.getMainLooper());

	/**
	 * Android life-cycle
	 */

	@Override
	public void onCreate() {
		// FCMManager registers its dispatcher during this setup, so tokens and messages have a
		// receiver even when no screen has started it.
		super.onCreate();
		Debug.getInstance(this);
		Log.i(DTAG, "onCreate()");

		// -,- Initialize managers -,-
		FCMManager.getInstance(this);
		APPNotificationManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		Log.i(DTAG, "OnDestroy()");
		super.onDestroy();
	}

	/**
	 * Token
	 */

	@Override
	public void onNewToken(@NonNull String token) {
		// The token is saved before it is posted, so listeners can also read it from settings.
		APPSettingsManager.getInstance(this)
				.getSettings()
				.setFcmToken(token);
		// FCM calls this off the main thread; posting moves delivery onto the main looper.
		mDispatcher.postNewToken(token);
	}

	/**
	 * Message handling
	 */

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		// -,- Handle the message and post it on the appropriate dispatcher -,-
		Log.i(DTAG, "onMessageReceived()");
		// Forwarded for main-thread delivery; parsing happens in the listeners.
		mDispatcher.postMessageReceived(remoteMessage);
	}

	/**
	 * Allows to register to the service
	 * @param listener Instance of the listener
	 */
	public static void register(@Nonnull FCMServiceListener listener) {
		// Registrations go to a static dispatcher, so they outlive any single service instance.
		Log.i(DTAG, "Request to register Event listener "+listener);
		mDispatcher.register(listener);
	}
}

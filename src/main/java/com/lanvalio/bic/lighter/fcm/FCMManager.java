package com.lanvalio.bic.lighter.fcm;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.APPSettings;
import com.lanvalio.bic.lighter.APPSettingsManager;

import javax.annotation.Nonnull;

/**
 * Manages Firebase Cloud Messaging.
 * <p>
 *     The service itself is handled by {@link FCMService}.
 */
public final class FCMManager {
	// -,- Debug -,-
	private static final String DTAG = "FCMManager";

	// -,- Singleton -,-
	private static FCMManager instance;
	/**
	 * Static so that listeners can register before getInstance has ever been called. Events are
	 * delivered on the main thread.
	 */
	private static final FCMEventDispatcher mFCMEventDispatcher = new FCMEventDispatcher(Looper.getMainLooper());
	private final APPSettings mSettings;

	/**
	 * Only reached through getInstance, so the dispatcher is registered with the service once per
	 * process.
	 */
	private FCMManager(@Nonnull Context context, @Nonnull final String caller) {
		Log.i(DTAG, "Initializing from "+caller+" ...");

		// -,- Initialize service -,-
		FCMService.register(mFCMEventDispatcher);

		// -,- Prepare settings -,-
		final APPSettingsManager settingsManager = APPSettingsManager.getInstance(context);
		mSettings = settingsManager.getSettings();

		Log.i(DTAG, "End Initializing from "+caller+" ...");
	}

	/**
	 * Synchronised so that concurrent first calls build a single instance. The context is used
	 * only on the first call.
	 */
	public synchronized static FCMManager getInstance(@Nonnull Context context) {
		if (instance == null)
			instance = new FCMManager(context, Log.getCaller());
		return instance;
	}

	/**
	 * Allows to register to the service.
	 * @param listener Instance of the listener
	 */
	public static void register(@Nonnull GenericEventListener listener) {
		Log.i(DTAG, "Request to register "+listener);
		// Any listener type may register. Each event reaches only the listeners that implement the
		// matching interface.
		mFCMEventDispatcher.register(listener);
	}

	/**
	 * Unregister to service.
	 * @param listener Listener that has been previously registered
	 */
	public static void unregister(@Nonnull GenericEventListener listener) {
		Log.i(DTAG, "Request to unregister "+listener);
		mFCMEventDispatcher.unregister(listener);
	}

	/**
	 * Asynchronous. On success, listeners receive the token and it is stored in settings. A
	 * failure or a null token is only logged.
	 */
	public void requestToken() {
		Log.i(DTAG, "Requesting FCM Token");

		FirebaseMessaging
				.getInstance()
				.getToken()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful()) {
						Log.w(DTAG, "Failed to retrieve current FCM Token!");
						return;
					}

					// Get current token
					String token = task.getResult();
					if (token == null) {
						Log.i(DTAG, "Null result for current FCM Token!");
						return;
					}

					Log.i(DTAG, "FCM Token retrieved");
					mFCMEventDispatcher.postTokenResult(token);

					// Save in settings
					mSettings.setFcmToken(token);
				});
	}
}

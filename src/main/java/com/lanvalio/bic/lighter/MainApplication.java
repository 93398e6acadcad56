/*
 * Application entry point that sets up the app's singletons when the process starts. Crash
 * reporting and logging come first, then settings, then library versions are recorded as
 * Crashlytics keys and in the log. It finishes by requesting an FCM token and creating the audio
 * and notification managers.
 */
package com.lanvalio.bic.lighter;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.PhoneAudioManager;
import com.lanvalio.bic.lighter.fcm.FCMManager;
import com.orm.SugarApp;

public class MainApplication extends SugarApp {

    private final String DTAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because its constructor calls Log.init, which the Log.i lines below rely
        // on.
        final CrashCatcher crashCatcher = CrashCatcher.getInstance(this);
        final APPSettings settings = APPSettingsManager.getInstance(this).getSettings();

        final String appkitVersion = getString(R.string.appkit_version);
        final String pupstreamVersion = getString(R.string.pupstream_version);
        final String bleCoreVersion = getString(R.string.ble_core_version);

        // These keys are recorded only in release builds, and an empty version string is skipped.
        crashCatcher.setAccessoryKey("APPKIT", appkitVersion);
        crashCatcher.setAccessoryKey("PUPStream", pupstreamVersion);
        crashCatcher.setAccessoryKey("BleCore", bleCoreVersion);

        Log.i(DTAG, "--------- Versions ---------");
        Log.i(DTAG, "APP       v" + settings.getVersion());
        Log.i(DTAG, "APPKIT    v" + appkitVersion);
        Log.i(DTAG, "PUPStream v" + pupstreamVersion);
        Log.i(DTAG, "BleCore   v" + bleCoreVersion);

        FCMManager.getInstance(this).requestToken();
        PhoneAudioManager.getInstance(this);
        // Creating the manager now sets up the notification channel and registers the FCM listener
        // for questionnaires.
        APPNotificationManager.getInstance(this);
    }

    @Override
    public void onTerminate() {
        Log.i(DTAG, "onTerminated()");

        super.onTerminate();
    }
}

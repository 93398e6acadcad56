/*
 * Sets up Firebase Crashlytics once per process, using the settings' release flag to decide
 * whether crash data is sent. In release builds collection is enabled, and keys for country,
 * language, UTC offset and install ID are attached; otherwise collection is turned off. The static
 * isRelease flag, set by the constructor, gates reportException and setAccessoryKey.
 */
package com.lanvalio.bic.lighter;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.Log;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

final class CrashCatcher {

    private final static String DTAG = "CrashCatcher";

    private static CrashCatcher instance = null;

    /**
     * Static, so reportException can check it without an instance. It stays false before the first
     * getInstance, and exceptions reported before then are dropped.
     */
    private static boolean isRelease = false;

    private CrashCatcher(Context context, String invoker) {
        final GenericSettings settings = GenericSettingsManager.getInstance(context).getSettings();

        isRelease = settings.isReleaseVersion();

        // Log.init runs here, before this constructor's own log lines.
        Log.init(context);
        Log.i(DTAG, "Initializing from " + invoker + "...");

        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();

        if (isRelease) {
            Log.i(DTAG, "Initializing Crashlytics");

            firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

            // Whole hours of the current UTC offset. Integer division truncates toward zero, so
            // +5:30 gives 19800000 / 3600000 = 5, and -3:30 gives -3.
            final int timeZoneOffSetInHrs =
                    DateTimeZone.getDefault().getOffset(DateTime.now().getMillis()) / (60 * 60 * 1000);

            Locale locale = Locale.getDefault();
            final String country = locale.getCountry();
            final String language = locale.getLanguage();
            firebaseCrashlytics.setCustomKey("country_code", country);
            firebaseCrashlytics.setCustomKey("GMT", timeZoneOffSetInHrs);
            firebaseCrashlytics.setCustomKey("language_tag", language);
            firebaseCrashlytics.setCustomKey("android_id", settings.installID());
        } else {
            Log.i(DTAG, "Crashlytics not initialized - Debug version");

            firebaseCrashlytics.setCrashlyticsCollectionEnabled(false);
        }

        Log.i(DTAG, "Initialization from " + invoker + " End...");
    }

    public static synchronized CrashCatcher getInstance(Context context) {
        if (instance == null) {
            instance = new CrashCatcher(context, Log.getCaller());
        }
        return instance;
    }

    public static void reportException(Throwable e) {
        if (CrashCatcher.isRelease) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @SuppressWarnings("unused")
    public static int crash() {
        String str = null;
        return str.length();
    }

    public void setAccessoryKey(String key, String accessory) {
        // Skips null or empty keys and values, and skips everything in non-release builds.
        if (isRelease && key != null && !key.isEmpty() && accessory != null && !accessory.isEmpty()) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, accessory);
        }
    }

}

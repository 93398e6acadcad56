package com.lanvalio.appkit;

import android.content.Context;

/**
 * Singleton for the phone's audio; the app only creates it at start.
 */
public final class PhoneAudioManager {

    private final static String DTAG = "PhoneAudioManager";

    private static PhoneAudioManager instance = null;

    private PhoneAudioManager(Context context, String invoker) {
        Log.i(DTAG, "Initializing from " + invoker + "...");
    }

    public static synchronized PhoneAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneAudioManager(context, Log.getCaller());
        }
        return instance;
    }
}

package com.lanvalio.appkit;

import android.content.Context;

/**
 * Singleton that reports, once per process, whether the app runs a release or a debug build.
 */
public final class Debug {

    private final static String DTAG = "Debug";

    private static Debug instance = null;

    private Debug(Context context, String invoker) {
        final boolean release = GenericSettingsManager.getInstance(context).getSettings().isReleaseVersion();
        Log.i(DTAG, "Initialized from " + invoker + " - " + (release ? "release" : "debug") + " build");
    }

    public static synchronized Debug getInstance(Context context) {
        if (instance == null) {
            instance = new Debug(context, Log.getCaller());
        }
        return instance;
    }
}

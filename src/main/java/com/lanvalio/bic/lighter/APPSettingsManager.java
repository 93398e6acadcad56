/*
 * Wraps the shared GenericSettingsManager so the app reads its settings as APPSettings. On first
 * creation it gives those settings the application context and the backend URL. getSettings casts
 * the generic settings, so it relies on GenericSettingsManager having produced an APPSettings
 * instance.
 */
package com.lanvalio.bic.lighter;

import android.content.Context;

import com.lanvalio.appkit.GenericSettingsManager;

public final class APPSettingsManager {

    private final static String DTAG = "APPSettingsManager";

    private static APPSettingsManager instance = null;

    private final GenericSettingsManager mGenericSettingsManager;

    private APPSettingsManager(Context context) {
        mGenericSettingsManager = GenericSettingsManager.getInstance(context);
    }

    public static synchronized APPSettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new APPSettingsManager(context);
            // Runs before the instance is returned, so a caller's first settings read already has
            // the context set.
            instance.initCustoms(context.getApplicationContext());
        }
        return instance;
    }

    private void initCustoms(Context context) {
        getSettings().setContext(context)
                .setCloudUrl("https://backend.service.example");
    }

    public APPSettings getSettings() {
        return (APPSettings)mGenericSettingsManager.getSettings();
    }
}

/*
 * Loads the app's settings object once per process and hands it out already attached, so its
 * setters can write it back to disk. The constructor fixes the log folder and the settings file
 * under the files dir, picks the settings class by reflection, reads it from JSON or builds a
 * fresh one, and only then attaches the version, the version code and the release flag read from
 * the package and BuildConfig. GenericSettings.onPropertyChanged calls save after each change.
 * LOGDIR stays null until the first getInstance, which is why Log.init calls getInstance before it
 * opens the log file.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Singleton that loads the app's settings from a Gson file under the files dir and saves them on
 * each change. The settings class is the app's "&lt;package&gt;.APPSettings" (a GenericSettings),
 * or GenericSettings when the app has none.
 */
public final class GenericSettingsManager {

    private final static String DTAG = "GenericSettingsManager";

    private final static String SETTINGS_FILE = "settings.json";

    /**
     * Folder of the log files, under the files dir. Set by the first getInstance.
     */
    public static String LOGDIR = null;

    private static GenericSettingsManager instance = null;

    private final File mFile;

    private final GenericSettings mSettings;

    private GenericSettingsManager(Context context, String invoker) {
        Log.i(DTAG, "Initializing from " + invoker + "...");
        final File filesDir = context.getFilesDir();
        LOGDIR = new File(filesDir, "logs").getAbsolutePath();
        mFile = new File(filesDir, SETTINGS_FILE);

        final String packageName = context.getPackageName();
        // Gson leaves transient fields at their defaults, so the loaded object has no manager
        // until attach runs below; an onPropertyChanged before that point saves nothing.
        mSettings = load(settingsClass(packageName));

        String version = null;
        long versionCode = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
            // When the package lookup fails, version stays null and versionCode stays 0, and
            // attach still runs with those values.
            versionCode = PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DTAG, "Unable to read package info", e);
        }
        // Runs last so the settings can save only once mFile is set and a settings object exists.
        mSettings.attach(this, version, versionCode, isRelease(packageName));
    }

    public static synchronized GenericSettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new GenericSettingsManager(context, Log.getCaller());
        }
        return instance;
    }

    public GenericSettings getSettings() {
        return mSettings;
    }

    /**
     * Synchronized on the manager, so saves from different threads never interleave in the file;
     * FileWriter truncates it and the whole settings object is written again as JSON.
     */
    synchronized void save() {
        try (Writer writer = new FileWriter(mFile)) {
            // Gson serializes the runtime class of mSettings, so the fields of an APPSettings
            // subclass are written too.
            GsonUtils.mGson.toJson(mSettings, writer);
        } catch (IOException e) {
            Log.e(DTAG, "Unable to save settings", e);
        }
    }

    private GenericSettings load(Class<? extends GenericSettings> type) {
        // An empty file makes fromJson return null, and malformed JSON throws; both fall through
        // to a default instance, which replaces the file at the next save.
        if (mFile.exists()) {
            try (Reader reader = new FileReader(mFile)) {
                final GenericSettings settings = GsonUtils.mGson.fromJson(reader, type);
                if (settings != null) {
                    return settings;
                }
            } catch (Exception e) {
                Log.e(DTAG, "Unable to load settings, starting from defaults", e);
            }
        }
        try {
            // The settings class needs an accessible no-argument constructor, or startup fails
            // here with IllegalStateException.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create " + type, e);
        }
    }

    private static Class<? extends GenericSettings> settingsClass(String packageName) {
        try {
            // For package "a.b" this looks up "a.b.APPSettings"; that class must extend
            // GenericSettings, because asSubclass throws ClassCastException otherwise and this
            // catch does not cover it.
            return Class.forName(packageName + ".APPSettings").asSubclass(GenericSettings.class);
        } catch (ClassNotFoundException e) {
            return GenericSettings.class;
        }
    }

    /**
     * @return true when the app's BuildConfig.DEBUG is false.
     */
    private static boolean isRelease(String packageName) {
        try {
            // getBoolean(null) reads the static field; a missing BuildConfig class or DEBUG field
            // lands in the catch and counts as a debug build.
            return !Class.forName(packageName + ".BuildConfig").getField("DEBUG").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}

package com.lanvalio.appkit;

import com.google.gson.Gson;

import java.util.UUID;

/**
 * Settings kept with Gson in a file by GenericSettingsManager. Subclasses add their fields and
 * call onPropertyChanged from their setters to save them; transient fields are not saved.
 */
public class GenericSettings {

    private final static String DTAG = "GenericSettings";

    private String installID = null;

    private transient GenericSettingsManager mManager = null;

    private transient String mCloudUrl = null;

    private transient String mVersion = null;

    private transient long mVersionCode = 0;

    private transient boolean mReleaseVersion = false;

    /**
     * Called by GenericSettingsManager once the instance is created or loaded.
     */
    synchronized void attach(GenericSettingsManager manager, String version, long versionCode, boolean release) {
        mManager = manager;
        mVersion = version;
        mVersionCode = versionCode;
        mReleaseVersion = release;
    }

    /**
     * Saves the settings file.
     */
    protected synchronized void onPropertyChanged(String name, Object value) {
        Log.i(DTAG, "Property changed: " + name);
        if (mManager != null) {
            mManager.save();
        }
    }

    /**
     * Made on the first call and kept in the settings file.
     */
    public synchronized String installID() {
        if (installID == null) {
            installID = UUID.randomUUID().toString();
            onPropertyChanged("installID", installID);
        }
        return installID;
    }

    public synchronized void setCloudUrl(String url) {
        mCloudUrl = url;
    }

    public String getVersion() {
        return mVersion;
    }

    public long getVersionCode() {
        return mVersionCode;
    }

    public boolean isReleaseVersion() {
        return mReleaseVersion;
    }

    public Gson getGson() {
        return GsonUtils.mGson;
    }
}

/*
 * Extends GenericSettings with the app's own values: the FCM token, privacy acceptance and two
 * timestamps. Each is written through a synchronized setter that reports the change by field name
 * to onPropertyChanged. Transient fields cache values read lazily from string resources, and Java
 * serialization skips them. These need the context passed to setContext before any of those
 * getters is first called. The Firebase service account is parsed on first use, with the inherited
 * Gson, from a raw JSON resource.
 */
package com.lanvalio.bic.lighter;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.bic.lighter.cloud.FServiceAccount;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.Nonnull;

public class APPSettings extends GenericSettings {

    private final static transient String mCloudAiUrl = "https://ml.service.example";

    private transient String mAwsAccessKey = null;
    private transient String mAwsSecretKey = null;
    private transient String mCloudApiKey = null;
    private transient String mCloudEncryptionPassword = null;

    /**
     * Set by APPSettingsManager.initCustoms. Until then, every lazy getter below throws
     * NullPointerException when it reaches mContext.
     */
    private transient Context mContext = null;
    private String fcmToken = null;

    /**
     * Defaults to false, and setPrivacyAccepted can only set it to true.
     */
    private boolean hasPrivacyAccepted = false;

    private long lastDataCollectedTime = 0;

    private long lastPeriodicNotifyTime = 0;

    private transient FServiceAccount mFServiceAccount = null;

    /**
     * Returns this so the caller can chain further calls, as APPSettingsManager does with
     * setCloudUrl.
     */
    synchronized APPSettings setContext(@Nonnull Context context) {
        mContext = context;
        return this;
    }

    public synchronized void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
        onPropertyChanged("fcmToken", fcmToken);
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getCloudAiUrl() {
        return mCloudAiUrl;
    }

    /**
     * Reads the string resource on the first call and caches it. Later calls return the cached
     * value; the next three getters follow the same pattern.
     */
    public String getCloudApiKey() {
        if (mCloudApiKey == null) {
            mCloudApiKey = mContext.getString(R.string.api_lanvalio_com_key);
        }
        return mCloudApiKey;
    }

    public String getCloudEncryptionKey() {
        if (mCloudEncryptionPassword == null) {
            mCloudEncryptionPassword = mContext.getString(R.string.api_lanvalio_com_encryption_key);
        }
        return mCloudEncryptionPassword;
    }

    public String getAwsAccessKey() {
        if (mAwsAccessKey == null) {
            mAwsAccessKey = mContext.getString(R.string.aws_access_key);
        }
        return mAwsAccessKey;
    }

    public String getAwsSecretKey() {
        if (mAwsSecretKey == null) {
            mAwsSecretKey = mContext.getString(R.string.aws_secret_key);
        }
        return mAwsSecretKey;
    }

    /**
     * Parses the raw resource only while the field is null. On any read or parse failure the field
     * stays null and null is returned, so the next call tries again.
     */
    @SuppressWarnings("unused")
    public FServiceAccount getFServiceAccount() {
        if (mFServiceAccount == null) {
            try (InputStream stream = mContext.getResources()
                        .openRawResource(R.raw.firebase_admin);

                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                mFServiceAccount = getGson().fromJson(reader, FServiceAccount.class);
            } catch (Throwable e) {
                // no code required
            }
        }

        return mFServiceAccount;
    }

    boolean hasPrivacyAccepted() {
        return hasPrivacyAccepted;
    }

    /**
     * Reports the change even when the flag was already true.
     */
    synchronized void setPrivacyAccepted() {
        hasPrivacyAccepted = true;
        onPropertyChanged("hasPrivacyAccepted", hasPrivacyAccepted);
    }

    public synchronized void setLastDataCollectedTime(long time) {
        lastDataCollectedTime = time;
        onPropertyChanged("lastDataCollectedTime", lastDataCollectedTime);
    }

    long getLastDataCollectedTime() {
        return lastDataCollectedTime;
    }

    public synchronized void setLastPeriodicNotifyTime(long time) {
        lastPeriodicNotifyTime = time;
        onPropertyChanged("lastPeriodicNotifyTime", lastPeriodicNotifyTime);
    }

    public long getLastPeriodicNotifyTime() {
        return lastPeriodicNotifyTime;
    }

    /**
     * Wraps the inherited string in this class's simple name, giving "APPSettings{" +
     * super.toString() + "}".
     */
    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .addValue(super.toString())
                .toString();
    }
}

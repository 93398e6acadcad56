/*
 * Singleton over the application context that answers whether fine location is granted and whether
 * device location is on. Both answers are asked fresh on each call; nothing is cached.
 */
package com.lanvalio.appkit.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Permission and location state of the application.
 */
public final class PermissionUtils {

    private static PermissionUtils sInstance = null;

    private final Context mContext;

    private PermissionUtils(Context context) {
        mContext = context;
    }

    public static synchronized PermissionUtils getInstance(@NonNull Context context) {
        if (sInstance == null) {
            // Keeping the application context stops the process-long singleton from holding on to
            // an Activity.
            sInstance = new PermissionUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean hasFineLocationGranted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return {@code true} when the location service of the device is on.
     */
    public boolean isLocationEnabled() {
        final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location off.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}

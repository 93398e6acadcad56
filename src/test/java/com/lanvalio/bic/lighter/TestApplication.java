package com.lanvalio.bic.lighter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;

import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;

/**
 * The app under Robolectric (robolectric.properties): MainApplication, started as on a device.
 * Robolectric creates the manifest's content providers only when they are queried, so the
 * FirebaseInitProvider is set up here before MainApplication.onCreate, as the system would, and
 * the Firebase sessions service (declared by its AAR's manifest) answers Crashlytics' bind. The
 * host's clock starts at today's time (Robolectric's starts in 1970) and Joda time reads it, as
 * Android's classes do (on a device there is one clock). Each
 * test gets a new application; the process-wide singletons, Firebase's too, are dropped so each
 * starts afresh.
 */
public class TestApplication extends MainApplication {

    private static final String[] SINGLETONS = {
            "com.lanvalio.appkit.Debug", "com.lanvalio.appkit.GenericSettingsManager",
            "com.lanvalio.appkit.NetworkController", "com.lanvalio.appkit.PhoneAudioManager",
            "com.lanvalio.appkit.http.HttpRequestManager",
            "com.lanvalio.appkit.permissions.PermissionUtils",
            "com.lanvalio.ble.core.BleManager", "com.lanvalio.bic.lighter.APPNotificationManager",
            "com.lanvalio.bic.lighter.APPSettingsManager", "com.lanvalio.bic.lighter.CrashCatcher",
            "com.lanvalio.bic.lighter.alarms.AlarmsController",
            "com.lanvalio.bic.lighter.background.BackgroundTaskManager",
            "com.lanvalio.bic.lighter.cloud.CloudManager", "com.lanvalio.bic.lighter.fcm.FCMManager",
            "com.lanvalio.bic.lighter.model.Factory", "com.google.firebase.auth.FirebaseAuth",
            "com.google.firebase.storage.FirebaseStorage"};

    @Override
    public void onCreate() {
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType().getName().equals(name)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        FirebaseApp.clearInstancesForTest();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        DateTimeUtils.setCurrentMillisProvider(ShadowSystem::currentTimeMillis);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, SessionLifecycleService.class),
                Robolectric.buildService(SessionLifecycleService.class).create().get()
                        .onBind(new Intent(this, SessionLifecycleService.class)));
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }
}

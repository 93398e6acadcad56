package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvalio.bic.lighter.alarms.AlarmReceiver;
import com.lanvalio.bic.lighter.background.BackgroundService;
import com.lanvalio.bic.lighter.fcm.FCMService;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Jobs 13 to 15: push messages and tokens, the daily reminder (alarm, boot, job), crash reporting.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private static long at1930(DateTime day) {
        return day.withTime(LocalTime.parse("19:30")).getMillis();
    }

    @Test
    public void questionnairePushPostsNotificationAndNewTokenIsSaved() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("payload",
                "{\"event\":\"event-questionnaire-available\",\"data\":{\"title\":\"New survey\",\"message\":\"Tell us\"}}")
                .build());
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("payload",
                "{\"event\":\"event-other\",\"data\":{\"title\":\"x\",\"message\":\"y\"}}").build());
        service.onNewToken("token-42");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications().size());
        Notification notification = notifications().getNotification(1);
        assertEquals("New survey", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("token-42", APPSettingsManager.getInstance(mApp).getSettings().getFcmToken());
    }

    @Test
    public void startArmsReminderAndJobAndAlarmNotifiesAndRearmsForTomorrow() {
        // MainApplication armed today's 19:30 (never fired) and the periodic job
        assertEquals(at1930(DateTime.now()), alarms().getNextScheduledAlarm().triggerAtTime);
        JobInfo job = ((JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());

        new AlarmReceiver().onReceive(mApp, new Intent(mApp.getString(R.string.DAILY_ALARM)));

        assertEquals(mApp.getString(R.string.LIGHTER_NOTIFICATION_PERIODIC_TITLE),
                notifications().getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(at1930(DateTime.now().plusDays(1)), alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootRearmsTheDailyAlarm() {
        alarms().getScheduledAlarms().clear();
        APPSettingsManager.getInstance(mApp).getSettings().setLastPeriodicNotifyTime(DateTime.now().getMillis());

        new SystemEventReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(at1930(DateTime.now().plusDays(1)), alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void crashReportingIsOnForReleaseBuilds() {
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertNull(notifications().getNotification(0));
    }
}

/*
 * Calls the app's background entry points directly. FCMService receives push messages and a new
 * token. The daily reminder is checked through the alarm armed at start, a boot broadcast, and
 * BackgroundService jobs run at set clock times. Crash reporting is checked through the files
 * Crashlytics writes under the files directory. Helpers read Robolectric's notification and alarm
 * shadows, build a push whose payload data key holds a JSON string, and compute 19:30 on a given
 * day in the default time zone. mSettings is the APPSettingsManager instance, so the token and
 * last notify time the app stores are read back from it.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvalio.appkit.GenericSettingsManager;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Background work from the system's entry points: push messages and tokens (FCMService), the daily
 * reminder (alarm, boot, job), crash reporting (Crashlytics' files).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The event name that the push tests expect to produce a notification; an unknown name such as
     * event-other posts nothing.
     */
    private static final String QUESTIONNAIRE = "event-questionnaire-available";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final APPSettings mSettings = APPSettingsManager.getInstance(mApp).getSettings();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private static long at1930(DateTime day) {
        // Gives 19:30 local time on that day in epoch milliseconds, to compare with alarm trigger
        // times.
        return day.withTime(LocalTime.parse("19:30")).getMillis();
    }

    private static RemoteMessage push(String payload) {
        // Only the payload data key is set; a message without that key must post nothing, as the
        // next test shows.
        return new RemoteMessage.Builder("app@fcm.example").addData("payload", payload).build();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void questionnairePushPostsNotificationThatOpensTheAppAndNewTokenIsSaved() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(push("{\"event\":\"" + QUESTIONNAIRE
                + "\",\"data\":{\"title\":\"New survey\",\"message\":\"Tell us\"}}"));
        service.onNewToken("token-42");
        // Idled so any work the service posts to the main thread runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The questionnaire notification uses id 1 and the daily reminder id 0, so posting one
        // does not replace the other.
        Notification notification = notifications().getNotification(1);
        assertEquals("New survey", title(notification));
        assertEquals("Tell us", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("token-42", mSettings.getFcmToken());
    }

    @Test
    public void invalidUnknownOrIncompletePushesPostNothing() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        // Each call covers one rejected case: no payload key, a payload that is not JSON, an
        // unknown event, data that is an array instead of an object, a missing message, and a null
        // message.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("other", "x").build());
        service.onMessageReceived(push("not json"));
        service.onMessageReceived(push("{\"event\":\"event-other\",\"data\":{\"title\":\"x\",\"message\":\"y\"}}"));
        service.onMessageReceived(push("{\"event\":\"" + QUESTIONNAIRE + "\",\"data\":[\"x\"]}"));
        service.onMessageReceived(push("{\"event\":\"" + QUESTIONNAIRE + "\",\"data\":{\"title\":\"x\"}}"));
        service.onMessageReceived(push("{\"event\":\"" + QUESTIONNAIRE
                + "\",\"data\":{\"title\":\"x\",\"message\":null}}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications().size());
    }

    @Test
    public void startArmsReminderAndJobAndTheAlarmNotifiesAndRearmsForTomorrow() throws Exception {
        AppStartTest.start();
        // today's 19:30, as the reminder never fired
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(at1930(DateTime.now()), alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A wakeup alarm allowed while idle, so it can fire even in Doze.
        assertTrue(alarm.allowWhileIdle);
        // start also schedules a periodic job, which periodicJobNotifiesOnceADayFrom1915 runs by
        // hand.
        JobInfo job = ((JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());

        // Posts questionnaire notification 1 first, so both notifications exist for the tap check
        // below.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(push("{\"event\":\""
                + QUESTIONNAIRE + "\",\"data\":{\"title\":\"t\",\"message\":\"m\"}}"));
        // Firing the alarm's PendingIntent as the system would posts reminder 0, stores now as the
        // last notify time and rearms for 19:30 tomorrow.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mApp.getString(R.string.LIGHTER_NOTIFICATION_PERIODIC_TITLE), title(notifications().getNotification(0)));
        assertEquals(DateTime.now().getMillis(), mSettings.getLastPeriodicNotifyTime());
        assertEquals(at1930(DateTime.now().plusDays(1)), alarms().getNextScheduledAlarm().triggerAtTime);
        // each notification has its own one-shot tap
        for (int id : new int[] {1, 0}) {
            // Each content intent must start MainActivity; getNextStartedActivity takes the start
            // off the queue, so each pass checks its own start.
            notifications().getNotification(id).contentIntent.send();
            assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void bootRearmsTheDailyAlarm() {
        // A reminder marked as already sent today, so after boot the next alarm is due at 19:30
        // tomorrow, not today.
        mSettings.setLastPeriodicNotifyTime(DateTime.now().getMillis());

        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(at1930(DateTime.now().plusDays(1)), alarms().getNextScheduledAlarm().triggerAtTime);
    }

    /** Starts the job as the scheduler does and waits for its task thread to finish. */
    private static void runJob(BackgroundService service, DateTime at) {
        // The job reads the clock, so the time is set before the job starts.
        SystemClock.setCurrentTimeMillis(at.getMillis());
        // A null JobParameters is passed. The work runs on a thread whose looper name starts with
        // BackgroundTaskManage, so that looper is idled to finish it.
        service.onStartJob(null);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("BackgroundTaskManage")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void periodicJobNotifiesOnceADayFrom1915() {
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        DateTime tomorrow = DateTime.now().plusDays(1);

        // 19:10 is before 19:15, so nothing is posted.
        runJob(service, tomorrow.withTime(19, 10, 0, 0));
        assertEquals(0, notifications().size());

        // 19:16 is past 19:15 and nothing was sent that day, so the reminder is posted and 19:16
        // is stored as the last notify time.
        runJob(service, tomorrow.withTime(19, 16, 0, 0));
        assertEquals(mApp.getString(R.string.LIGHTER_NOTIFICATION_PERIODIC_TITLE), title(notifications().getNotification(0)));
        assertEquals(tomorrow.withTime(19, 16, 0, 0).getMillis(), mSettings.getLastPeriodicNotifyTime());

        runJob(service, tomorrow.withTime(22, 0, 0, 0));
        // At 22:00 on the same day the stored time stays 19:16, so no second reminder was sent.
        assertEquals(tomorrow.withTime(19, 16, 0, 0).getMillis(), mSettings.getLastPeriodicNotifyTime());
    }

    private List<String> crashlyticsFiles(String prefix) throws IOException {
        // Files.walk visits the whole tree, so matching files in any subfolder count;
        // try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(mApp.getFilesDir().toPath())) {
            return files.filter(path -> path.getFileName().toString().startsWith(prefix)).map(path -> {
                try {
                    return new String(Files.readAllBytes(path));
                } catch (IOException e) {
                    // The lambda given to map cannot throw a checked IOException, so the exception
                    // is wrapped.
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    /** Crashlytics starts on the main looper and writes on its own threads, in order. */
    private List<String> awaitCrashEvents() throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // Crashlytics' startup tasks run. It returns what is there at the end, possibly an empty
        // list.
        for (int i = 0; i < 200 && crashlyticsFiles("event").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return crashlyticsFiles("event");
    }

    @Test
    public void releaseBuildReportsWithCustomKeys() throws Exception {
        // With mReleaseVersion left untouched, collection stays enabled, and the report must be
        // written with the custom keys.
        CrashCatcher.reportException(new IllegalStateException("release failure"));

        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        List<String> events = awaitCrashEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("release failure"));
        String keys = crashlyticsFiles("keys").get(0);
        // The keys file must hold the country_code and BleCore keys and the install ID as a value.
        assertTrue(keys, keys.contains("\"country_code\"") && keys.contains("\"BleCore\"")
                && keys.contains(mSettings.installID()));
    }

    @Test
    public void otherBuildsTurnCollectionOffAndReportNothing() throws Exception {
        // Clearing the release flag and the CrashCatcher singleton makes getInstance rebuild
        // CrashCatcher under a non-release build, which turns collection off.
        ReflectionHelpers.setField(GenericSettingsManager.getInstance(mApp).getSettings(), "mReleaseVersion", false);
        ReflectionHelpers.setStaticField(CrashCatcher.class, "instance", null);
        CrashCatcher.getInstance(mApp).setAccessoryKey("Debug", "on");
        CrashCatcher.reportException(new IllegalStateException("debug failure"));
        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("marker"));

        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        List<String> events = awaitCrashEvents();
        // The single event must be the marker recorded straight through Crashlytics, so
        // CrashCatcher's own report was not recorded, and its Debug key is absent from the keys
        // file.
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("marker"));
        assertFalse(crashlyticsFiles("keys").get(0).contains("Debug"));
    }
}

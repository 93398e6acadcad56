/*
 * Process-wide singleton that books one daily exact alarm, delivered to AlarmReceiver, at a fixed
 * local time. scheduleDaily reads the last notify time from the settings to choose between today
 * and tomorrow. cancel looks up the same pending intent and removes it.
 */
package com.lanvalio.bic.lighter.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.lighter.APPSettings;
import com.lanvalio.bic.lighter.APPSettingsManager;
import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.Util.TimeUtil;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public final class AlarmsController {

   private static final String DTAG = "AlarmsController";
   private static final int PERIODIC_ALARM_ID = 1000;
   /**
    * Epoch zero, used when no fire has been recorded; it is never today, so it selects the
    * not-yet-fired path.
    */
   private static final DateTime TIME_UNDEFINED = new DateTime(0L);
   private static final LocalTime PERIODIC_ALARM_TIME = LocalTime.parse("19:30:00");

   private static AlarmsController instance = null;
   private final APPSettings mSettings;
   private final Context mContext;
   private final AlarmManager mAlarmManager;

   private AlarmsController(Context context) {
      // Holds the application context so the singleton does not keep an activity alive.
      mContext = context.getApplicationContext();
      mSettings = APPSettingsManager.getInstance(context).getSettings();
      mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
   }

   public synchronized static AlarmsController getInstance(Context context) {
      if (instance == null) {
         instance = new AlarmsController(context);
      }
      return instance;
   }

   public void scheduleDaily() {

      Log.i(DTAG, "Request to start alarms");
      final DateTime now = DateTime.now();
      final DateTime periodicFire = getLastDailyTime();

      Log.i(DTAG, "Last periodic alarm fire -> " + periodicFire);
      final DateTime alarmTime;
      // Example: a last fire today at 19:30 gives tomorrow 19:30. With no fire today, the time is
      // today 19:30 even if it is already 21:00; AlarmManager delivers a past trigger time at
      // once, and AlarmReceiver then records it and books tomorrow.
      if (TimeUtil.isToday(periodicFire)) {
         Log.i(DTAG, "Daily alarm already fired...");
         alarmTime = now.plusDays(1).withTime(PERIODIC_ALARM_TIME);
      } else {
         Log.i(DTAG, "Daily alarm not yet fired...");
         alarmTime = now.withTime(PERIODIC_ALARM_TIME);
      }

      final Intent intent = new Intent(mContext, AlarmReceiver.class);
      intent.setAction(mContext.getString(R.string.DAILY_ALARM));
      final PendingIntent pendingAlarm;
      // The same request code and action are used on every call, so the pending intent is reused
      // and setting the alarm replaces the previous one instead of adding another.
      pendingAlarm = PendingIntent.getBroadcast(mContext, PERIODIC_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      // RTC_WAKEUP uses wall-clock time and wakes the device; the AllowWhileIdle variant also
      // fires in Doze.
      mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), pendingAlarm);
      Log.i(DTAG, "Daily alarm scheduled -> " + alarmTime);
   }

   public void cancel() {

      Log.i(DTAG, "Request to cancel alarms");
      final Intent intent = new Intent(mContext, AlarmReceiver.class);
      // must match the intent used in scheduleDaily() for the lookup to succeed
      intent.setAction(mContext.getString(R.string.DAILY_ALARM));
      PendingIntent pendingAlarm =
            PendingIntent.getBroadcast(mContext, PERIODIC_ALARM_ID, intent, PendingIntent.FLAG_NO_CREATE);

      // FLAG_NO_CREATE yields null when nothing was scheduled, in which case there is nothing to
      // cancel.
      if (pendingAlarm != null) {
         mAlarmManager.cancel(pendingAlarm);
      }
   }

   private DateTime getLastDailyTime() {
      final long millis = mSettings.getLastPeriodicNotifyTime();
      // Zero or negative stored values count as never fired.
      return millis > 0 ? new DateTime(millis) : TIME_UNDEFINED;
   }

}

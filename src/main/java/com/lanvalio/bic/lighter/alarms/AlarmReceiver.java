/*
 * Broadcast receiver for the daily alarm: every received intent, whatever its action, is treated
 * as the daily fire.
 */
package com.lanvalio.bic.lighter.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.lighter.APPNotificationManager;
import com.lanvalio.bic.lighter.APPSettings;
import com.lanvalio.bic.lighter.APPSettingsManager;

import org.joda.time.DateTime;

public final class AlarmReceiver extends BroadcastReceiver {

   private static final String DTAG = "AlarmReceiver";

   @Override
   public void onReceive(Context context, Intent intent) {
      Log.i(DTAG, "onReceive()...");
      handleDaily(context);
   }

   private void handleDaily(Context context) {

      final DateTime now = DateTime.now();
      final APPNotificationManager notificationManager = APPNotificationManager.getInstance(context);
      final APPSettings settings = APPSettingsManager.getInstance(context).getSettings();
      final AlarmsController controller = AlarmsController.getInstance(context);

      // Order matters: the fire time is stored before rescheduling, so scheduleDaily sees today's
      // fire and books tomorrow at the fixed time instead of today again.
      notificationManager.notifyPeriodic();
      settings.setLastPeriodicNotifyTime(now.getMillis());
      controller.scheduleDaily();
   }
}

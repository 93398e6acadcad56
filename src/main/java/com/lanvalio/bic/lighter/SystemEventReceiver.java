/*
 * Handles system broadcasts. When the device has finished booting, it schedules the daily alarm
 * again; for any other action it only logs the call.
 */
package com.lanvalio.bic.lighter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.lighter.alarms.AlarmsController;

public class SystemEventReceiver extends BroadcastReceiver {
    private static final String DTAG = "SystemEventReceiver";

    public SystemEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sets up crash reporting and its logging if no earlier call has done so.
        CrashCatcher.getInstance(context);
        Log.i(DTAG, "onReceive()");

        // A null action also fails this check, so only the boot broadcast reschedules alarms.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            onDeviceBooted(context);
        }
    }

    private void onDeviceBooted(Context context) {
        Log.i(DTAG, "Device boot event received");
        AlarmsController.getInstance(context).scheduleDaily();
    }
}

/*
 * Shows the periodic notification at most once per calendar day, in the evening. isPending
 * compares the last-notify time stored in APPSettings with the clock. start stores the current
 * time before asking APPNotificationManager to notify, so the next isPending call sees that run.
 */
package com.lanvalio.bic.lighter.background;

import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.APPNotificationManager;
import com.lanvalio.bic.lighter.APPSettings;
import com.lanvalio.bic.lighter.Util.TimeUtil;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

class BackgroundPeriodicNotifyTask extends BackgroundTask
{
    private static final String DTAG = "PeriodicNotifyTask";

    private static final DateTime TIME_UNDEFINED = new DateTime(0);
    private static final LocalTime NOTIFY_TIME = LocalTime.parse("19:30");
    private final APPSettings mSettings;
    private final APPNotificationManager mNotificationManager;

    BackgroundPeriodicNotifyTask(APPNotificationManager nManager,
                                 APPSettings settings)
    {
        mSettings = settings;
        mNotificationManager = nManager;
    }

    @Override
    boolean isPending()
    {
        LocalTime now = DateTime.now().toLocalTime();
        DateTime last = getLastNotifyTime();
        Log.i(DTAG, "Last notified: " + last);

        if(TimeUtil.isToday(last))
        {
            Log.i(DTAG, "User already notified today...");
            return false;
        }
        // isAfter is strict, so the window opens just after 19:15. At 19:15:00.000 this returns
        // false, at 19:20 it returns true, and it stays true until midnight.
        if(now.isAfter(NOTIFY_TIME.minusMinutes(15)))
        {
            Log.i(DTAG, "Going to notify user...");
            return true;
        }
        else
        {
            Log.i(DTAG, "It is not yet time to notify...");
            return false;
        }
    }

    /**
     * There is nothing to reset, because pending is worked out from the clock and the stored time
     * on each isPending call.
     */
    @Override
    void setPending()
    {

    }

    @Override
    void start()
    {
        Log.i(DTAG, "Notifying user now...");
        // The time is saved before notifying, so it is already stored even if notifyPeriodic
        // throws.
        mSettings.setLastPeriodicNotifyTime(DateTime.now().getMillis());
        mNotificationManager.notifyPeriodic();
    }

    @Override
    void stop()
    {
        Log.i(DTAG, "Request to stop...");
    }

    private DateTime getLastNotifyTime()
    {
        long timestamp = mSettings.getLastPeriodicNotifyTime();

        // A stored value of zero or less maps to the fixed epoch instant TIME_UNDEFINED instead of
        // null.
        if(timestamp > 0)
        {
            return new DateTime(timestamp);
        }
        else
        {
            return TIME_UNDEFINED;
        }
    }

    @Nonnull
    @Override
    String getName()
    {
       return DTAG;
    }
}

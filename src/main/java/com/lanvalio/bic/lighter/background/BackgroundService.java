package com.lanvalio.bic.lighter.background;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.lanvalio.appkit.Log;

/**
 * Implements background jobs scheduling for the background tasks.
 * The service is scheduled by the {@link android.app.job.JobScheduler} interface which will control
 * if/when it is appropriate to start the service.
 */
public final class BackgroundService extends JobService
{
    private static final String DTAG = "BackgroundService";

    private static final int BACKGROUND_JOB_ID = 1100;
    /**
     * 15 min = 900000 ms, which is also the platform's minimum periodic interval.
     */
    private static final long BACKGROUND_PERIOD = 1000 * 60 * 15; // 15 minutes

    /**
     * Static so every job invocation reuses one manager, and with it one handler thread.
     */
    private static BackgroundTaskManager mTasksManager = null;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.i(DTAG, "started by system...");

        if(mTasksManager == null)
        {
            mTasksManager = BackgroundTaskManager.getInstance(this);
        }
        mTasksManager.startTasks(this, params);
        // true tells the scheduler that work goes on in the task handler thread, which calls
        // jobFinished() when every pending task has run.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Log.i(DTAG, "stopped by system...");

        if(mTasksManager == null)
        {
            mTasksManager = BackgroundTaskManager.getInstance(this);
        }
        mTasksManager.stopTasks();
        // true asks the scheduler to retry the job after this stop.
        return true;
    }

    /**
     * Schedules a job to be executed every {@link #BACKGROUND_PERIOD}.
     */
    public static synchronized void schedule(Context ctx)
    {
        PersistableBundle bundle = new PersistableBundle();
        ComponentName component = new ComponentName(ctx, BackgroundService.class);
        // The fixed id ties schedule() and cancel() to the same job. Scheduling again replaces
        // that job rather than adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(BACKGROUND_JOB_ID, component);

        // Scheduled every 15 minutes.
        builder.setPeriodic(BACKGROUND_PERIOD);
        // Restore after reboot.
        builder.setPersisted(true);
        builder.setExtras(bundle);

        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo schedule = builder.build();
        scheduler.schedule(schedule);

        Log.i(DTAG, "Scheduled scan: " + schedule);
    }

    /**
     * Cancels the job.
     */
    public static synchronized void cancel(Context context)
    {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        scheduler.cancel(BACKGROUND_JOB_ID);
    }

}

/*
 * Lazily created, process-wide owner of the background task list and of the worker thread that
 * runs it. The constructor fills the list, starts a HandlerThread, and gives its looper and the
 * same synchronized list to a BackgroundTaskHandler. startTasks and stopTasks pass the JobService
 * requests on to that handler.
 */
package com.lanvalio.bic.lighter.background;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.HandlerThread;

import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.APPNotificationManager;
import com.lanvalio.bic.lighter.APPSettings;
import com.lanvalio.bic.lighter.APPSettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BackgroundTaskManager
{
    private static final String DTAG = "BackgroundTaskManage";
    private static BackgroundTaskManager instance = null;

    private final BackgroundTaskHandler mTaskHandler;
    /**
     * The list is shared with the handler, which iterates it while holding the list's monitor.
     */
    private final List<BackgroundTask> mTasks = Collections.synchronizedList(new ArrayList<BackgroundTask>());

    private BackgroundTaskManager(Context ctx)
    {
        Log.i(DTAG, "Creating new instance...");
        buildTasks(ctx);

        HandlerThread taskThread = new HandlerThread(DTAG + "-Thread");
        taskThread.start();
        mTaskHandler = new BackgroundTaskHandler(taskThread.getLooper(), mTasks);
    }

    /**
     * The context is used only by the first call, which builds the tasks; every later call returns
     * that same instance.
     */
    static synchronized BackgroundTaskManager getInstance(Context ctx)
    {
        if(instance == null)
        {
            instance = new BackgroundTaskManager(ctx);
        }
        return instance;
    }

    void startTasks(JobService service, JobParameters params)
    {
        Log.i(DTAG, "Request to start tasks...");

        // buildTasks appends rather than replaces, so it is only called while the list is empty,
        // which leaves a single notify task.
        if(mTasks.isEmpty())
        {
            // Rebuild the task list if it is empty.
            buildTasks(service);
        }
        mTaskHandler.startTasks(service, params);
    }

    void stopTasks()
    {
        Log.i(DTAG, "Request to stop tasks...");
        mTaskHandler.stopTasks();
    }

    private void buildTasks(Context ctx)
    {
        APPSettings settings = APPSettingsManager.getInstance(ctx).getSettings();
        APPNotificationManager nManager = APPNotificationManager.getInstance(ctx);

        BackgroundPeriodicNotifyTask periodicNotify = new BackgroundPeriodicNotifyTask(nManager, settings);
        mTasks.add(periodicNotify);
    }
}

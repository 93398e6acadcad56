/*
 * Runs the background tasks one after another on the looper it is given. startTasks is guarded by
 * mRunning, so a request made while a run is active is dropped; otherwise it stores the JobService
 * and its parameters and posts one message. handleMessage resets every task, starts the first
 * pending task until none is left or mRunning is cleared, then reports completion to the service.
 * stopTasks clears mRunning and drops queued messages, which ends the loop after the current task
 * and skips the jobFinished call.
 */
package com.lanvalio.bic.lighter.background;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.lanvalio.appkit.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class BackgroundTaskHandler extends Handler
{
    private static final String DTAG = "BackgroundTaskHandler";

    private final AtomicBoolean mRunning = new AtomicBoolean(false);
    private final List<BackgroundTask> mTasks;
    /**
     * This is a live view over mTasks, not a copy, so it also sees tasks added later.
     */
    private final FluentIterable<BackgroundTask> mFluentTasks;

    private JobService mService = null;
    private JobParameters mServiceParams = null;

    BackgroundTaskHandler(Looper looper, List<BackgroundTask> tasks)
    {
        super(looper);
        mTasks = tasks;
        mFluentTasks = FluentIterable.from(mTasks);
    }

    @Override
    public void handleMessage(Message msg)
    {
        Log.i(DTAG, "Starting pending tasks...");

        // First (re-)sets all tasks to pending.
        synchronized (mTasks)
        {
            // The loop holds the list's own monitor, which for the Collections.synchronizedList
            // built by BackgroundTaskManager is the same lock its add uses.
            for(BackgroundTask task : mTasks)
            {
                task.setPending();
            }
        }
        // Start each pending task one after each other
        do
        {
            // After each start the first pending task is looked up again, so a task that still
            // reports pending after start is picked again.
            Optional<BackgroundTask> task = getPendingTask();

            if(task.isPresent() == false)
            {
                Log.i(DTAG, "No more task...");
                break;
            }

            BackgroundTask t = task.get();
            Log.i(DTAG, "Starting " + t);
            t.start();
        } while(mRunning.get());

        // We notify the JobService if present that the job is done.
        // The running flag is reset to false.
        if(mRunning.compareAndSet(true, false))
        {
            Log.i(DTAG, "All tasks done, notifying finish to job service...");

            // Both fields are null if this message did not come through startTasks. Passing false
            // tells the scheduler this run needs no reschedule.
            if(mService != null && mServiceParams != null)
            {
                mService.jobFinished(mServiceParams, false);
            }
        }
    }

    void startTasks(JobService service, JobParameters params)
    {
        if(mRunning.compareAndSet(false, true))
        {
            // Triggers tasks start.
            Log.i(DTAG, "Starting tasks...");
            mService = service;
            mServiceParams = params;
            sendEmptyMessage(0);
        }
    }

    void stopTasks()
    {
        if(mRunning.compareAndSet(true, false))
        {
            Log.i(DTAG, "Stopping tasks...");
            // Flush all messages to prevent further processing.
            removeCallbacksAndMessages(null);
        }
    }

    private Optional<BackgroundTask> getPendingTask()
    {
        synchronized (mTasks)
        {
            return mFluentTasks.firstMatch(BackgroundTask.PendingFilter);
        }
    }
}

/*
 * Common contract for the jobs run by BackgroundTaskHandler. It calls setPending on every task,
 * then starts tasks one at a time, each time picking the first whose isPending is true.
 */
package com.lanvalio.bic.lighter.background;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;

import javax.annotation.Nonnull;

abstract class BackgroundTask
{
    abstract boolean isPending();
    abstract void start();
    abstract void stop();
    abstract void setPending();
    @Nonnull
    abstract String getName();

    /**
     * Null entries count as not pending.
     */
    static final Predicate<BackgroundTask> PendingFilter = new Predicate<BackgroundTask>()
    {
        @Override
        public boolean apply(BackgroundTask task)
        {
            return task != null && task.isPending();
        }
    };

    @Override
    @Nonnull
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("Name", getName())
                .toString();
    }

}

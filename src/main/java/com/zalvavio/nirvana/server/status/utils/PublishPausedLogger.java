package com.zalvavio.nirvana.server.status.utils;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.server.status.Constants;

/**
 * The Publish Paused Logger handles logging whilst the realm is in publish pause
 * Contains a static interface for turning on/off the logging and task to do the logging.
 */
public class PublishPausedLogger
{
    /**
     * Used both to register the task and as its reSchedule value, so the two stay equal.
     */
    private static final long INTERVAL_MS = 30000L;
    /**
     * A non-null task is the only record that publishing is paused.
     */
    private static PublishPausedLoggerTask task = null;

    /**
     * Sets whether publishing has become paused/unpaused
     * @param pub True = Publishing has become paused, False = Publishing is no longer paused
     */
    public static void setPublishPaused(final boolean pub)
    {
        if (pub)
        {
            handlePublishPaused();
        }
        else
        {
            handlePublishNotPaused();
        }
    }

    private static void handlePublishPaused()
    {
        // Repeated pause calls neither log again nor add a second recurring task.
        if ( task == null )
        {
            Constants.log(fLogLevel.LOG, "Publish Paused: Server publishing has been paused");
            task = new PublishPausedLoggerTask();
            fThreadScheduler.getInstance().addReoccuringTask(task, INTERVAL_MS);
        }
        
    }

    private static void handlePublishNotPaused()
    {
        // Resuming when not paused does nothing and logs nothing.
        if ( task != null )
        {
            fThreadScheduler.getInstance().delReoccuringTask(task);
            // Cleared so a later pause creates and schedules a fresh task.
            task = null;
            Constants.log(fLogLevel.LOG, "Publish Paused: Server publishing has been resumed");            
        }
    }
    
    /**
     * Repeats the paused message every 30 seconds while it is scheduled.
     */
    public static class PublishPausedLoggerTask extends fScheduledTask
    {
        public long reSchedule()
        {
            return INTERVAL_MS;
        }
        
        public String getName()
        {
            return "Realm publish paused logger";
        }

        public void execute()
        {
            Constants.log(fLogLevel.LOG, "Publish Paused: Server Publishing is paused. Publish requests will be rejected by server.");
        }
    }
}

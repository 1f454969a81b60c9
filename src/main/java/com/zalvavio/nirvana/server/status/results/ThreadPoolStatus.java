/*
 * Reports thread, scheduler, buffer and fan-out figures for a status event and for status log
 * entries. getThreadPoolStatus walks every monitorable registered with fMonitor and caches the
 * built dictionary, which toEvent then publishes. addLogEntries does not use that cache: it
 * re-scans the thread pools and the scheduler on each call. Together with the global thread,
 * buffer and fan-out counters, this means log entries and the published event may show values
 * taken at different moments.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.io.fWriteHandlerFlushManager;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.fanout.nGenericFanoutExecutor;
import com.zalvavio.nirvana.server.status.StatusLogAbbreviation;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;
import com.zalvavio.nirvana.server.status.collectors.ThreadPoolCollector;

import java.util.Enumeration;
import java.util.Set;

/**
 * Result of a thread pool status collection.
 */
public class ThreadPoolStatus  extends StatusResult<ThreadPoolCollector>
{
    /**
     * Holds the snapshot from the first getThreadPoolStatus call, which is reused for all later
     * calls.
     */
    private fEventDictionary dictionary;

    public ThreadPoolStatus(ThreadPoolCollector statusCollector) 
    {
        super(statusCollector);
    }

    public nPublished toEvent() 
    {
        fEventDictionary eventMessage = getThreadPoolStatus();
        return statusCollector.produceEvent(new byte[0], eventMessage);
    }	

    @Override
    public void addLogEntries(Set<StatusLogEntry> logEntries) 
    {
        // Sums the task queue of every fThreadPool among the monitorables. For example, pools with
        // 3 and 4 queued tasks log 7, and no pools log 0.
        int queuedTasks = 0;
        Enumeration<fMonitorable> e = fMonitor.getInstance().list();
        while (e.hasMoreElements()) {
            fMonitorable mon = e.nextElement();
            if (mon instanceof fThreadPool) 
            {
                queuedTasks += ((fThreadPool) mon).getTaskQueue();
            }
        }
        logEntries.add(new StatusLogEntry(StatusLogAbbreviation.QUEUED_TASKS_COUNT, String.valueOf(queuedTasks)));

        int scheduledTasks = fThreadScheduler.getInstance().size();
        logEntries.add(new StatusLogEntry(StatusLogAbbreviation.SCHEDULED_TASKS_COUNT, String.valueOf(scheduledTasks)));
    }

    public fEventDictionary getThreadPoolStatus()
    {
        if( dictionary != null )
        {
            return dictionary;
        }

        // Each thread pool gets a nested dictionary keyed by the pool's own name.
        fEventDictionary logEntry = new fEventDictionary();
        Enumeration<fMonitorable> e = fMonitor.getInstance().list();
        while (e.hasMoreElements()) {
            fMonitorable mon = e.nextElement();
            if (mon instanceof fThreadPool) {
                fThreadPool tp = (fThreadPool) mon;
                fEventDictionary t = new fEventDictionary();
                t.put("Size", tp.getSize());
                t.put("Idle", tp.getIdleCount());
                t.put("Queue", tp.getTaskQueue());
                t.put("Total", tp.getTotalAddedTasks());
                logEntry.put(tp.getName(), t);
            }
            else if( mon instanceof fWriteHandlerFlushManager )
            {
                // A flush manager is reported with the same four keys as a pool so readers can
                // treat both alike. Here Size is the flush count, Idle is always 0, Queue is the
                // total exceeded time and Total is the total work.
                fWriteHandlerFlushManager fm = (fWriteHandlerFlushManager) mon;
                fEventDictionary t = new fEventDictionary();
                t.put("Size", fm.getFlushCount());
                t.put("Idle", 0);
                t.put("Queue", fm.getTotalExceededTime());
                t.put("Total", fm.getTotalWork());
                // Every flush manager is stored under the one fixed key "Flush-Monitor".
                logEntry.put("Flush-Monitor", t);
            }
        }
        logEntry.put("Scheduler", fThreadScheduler.getInstance().size());
        logEntry.put("Reused", fThread.getReUsedThreads());
        logEntry.put("Vended", fThread.getVendedThreads());
        logEntry.put("Queued", fThread.getStoredThreads());

        // Buffer counters are summed across all buffer managers and added only when NIO is
        // available; otherwise BufCre and BufReused are absent.
        if (fNIOManager.available()) {
            long createdBuffer = 0;
            long reusedBuffer = 0;
            for (fBufferManagement m : fNIOManager.getBufferManager()) {
                createdBuffer += m.buffersCreated();
                reusedBuffer += m.buffersReused();
            }
            logEntry.put("BufCre", createdBuffer);
            logEntry.put("BufReused", reusedBuffer);
        }
        logEntry.put("FanoutQueue", nGenericFanoutExecutor.getInstance().queueSize());
        logEntry.put("Name", statusCollector.getEventTag());
        dictionary = logEntry;
        return dictionary;
    }
}

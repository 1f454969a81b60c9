/*
 * Queues a shared durable's delivery on the write thread pool while it has events waiting, and
 * records in isScheduled whether a task is outstanding. Both schedule and reQueue synchronize on
 * the durable's channel, so the flag updates and the send steps never interleave.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;

/**
 * The Class EventDispatcher.
 */
public class EventDispatcher implements fTask
{
    private final nIndexedDurableImpl mySharedDurable;

    private boolean isScheduled;

    /**
     * Instantiates a new event dispatcher.
     *
     * @param aSharedDurable the a shared durable
     */
    public EventDispatcher(nIndexedDurableImpl aSharedDurable) {
		mySharedDurable = aSharedDurable;
		isScheduled = false;
	}
    
	public void schedule()
    {
        synchronized(mySharedDurable.getChannel())
        {
            if ( mySharedDurable.isClusterWide() )
            {
                // A cluster-wide durable queues a task only on the master node and does not check
                // isScheduled first.
                if ( ( mySharedDurable.getEventDepth() != 0 ) && ( nClusterManager.getInstance().isMaster() ) )
                {
                    isScheduled = true;
                    fThreadPool.getWritePool().addTask(this);
                }
            }
            else
            {
                // For a local durable, the flag stops a second task being queued while one is
                // pending.
                if ( !isScheduled )
                {
                    if ( mySharedDurable.getEventDepth() != 0 )
                    {
                        fThreadPool.getWritePool().addTask(this);
                        isScheduled = true;
                    }
                }
            }
        }
    }
    
	public void execute() {        
	}

	/**
	 * The sending happens here rather than in execute. sendNextEvent runs under the channel lock,
	 * and a nonzero result sets isScheduled to true, which is also the return value. An exception
	 * is logged and leaves the flag false.
	 */
	public boolean reQueue() {
        synchronized(mySharedDurable.getChannel())
        {
            isScheduled = false;
            try
            {
                isScheduled = mySharedDurable.sendNextEvent() != 0;
            }
            catch ( Exception e)
            {
                nConstants.logger.error(e);
            }
            return isScheduled;
        }
	}
}

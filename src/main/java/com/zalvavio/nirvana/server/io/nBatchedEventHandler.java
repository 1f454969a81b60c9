/*
 * Event handler that hands each incoming event to a single-threaded batching executor, which runs
 * the callback given at construction. close shuts that executor down, and getQueueSize reports its
 * pending events.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareCallbackTask;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareSingleThreadedExecutor;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareTask;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareTaskExceptionHandler;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.ThreadStrategy;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.config.nClusterConfig;

/**
 * The generic event handler for events arriving over a channel, processed in batches
 * on a single thread.
 */
public class nBatchedEventHandler extends nEventHandler implements BatchAwareTaskExceptionHandler
{
    private final BatchAwareSingleThreadedExecutor myExecutor;

    public nBatchedEventHandler(BatchAwareCallbackTask callback)
    {
        super(callback);
        // Capacity is ten times the configured request queue size, passed through
        // findNextPowerOfTwo. The product is computed as a long so it does not overflow int before
        // the cast. The handler itself is registered as the executor's exception handler.
        myExecutor = new BatchAwareSingleThreadedExecutor(
                fUtilities.findNextPowerOfTwo((int) (nClusterConfig.sRequestQueueSize * 10L)), ThreadStrategy.BLOCK, callback, this,
                nBatchedEventHandler.class.getSimpleName(), nClusterConfig.sClusterParkTime);
    }

    @Override
    public void close()
    {
        myExecutor.shutdown();
    }

    @Override
    public void execute(nEvent e)
    {
        myExecutor.execute(e);
    }

    @Override
    public int getQueueSize()
    {
        return myExecutor.getPendingQueueSize();
    }

    /**
     * Errors thrown by a task are printed through fLogger and not rethrown.
     */
    @Override
    public void handle(Throwable t, BatchAwareTask task)
    {
        fLogger.println(t);
    }
}

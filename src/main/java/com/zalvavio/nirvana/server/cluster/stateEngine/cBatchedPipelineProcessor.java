package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareCallbackTask;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareSingleThreadedExecutor;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareTask;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareTaskExceptionHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;

/**
 * Runs every queued request on the single executor thread in submission order. This object is both
 * the executor's task callback and its exception handler.
 */
public final class cBatchedPipelineProcessor implements BatchAwareCallbackTask, BatchAwareTaskExceptionHandler, cPipelineProcessor {

    /**
     * Counter of processed requests, reset when it exceeds the configured maximum
     */
    private int count = 0;
    
    /**
     * The single threaded queue executor service
     */
    private final BatchAwareSingleThreadedExecutor myExecutor;
    
    /**
     * Reference to current engine
     */
	private final nEngine myEngine;

	/**
	 * Created with the specified engine
	 * @param size requested queue size, rounded up to the next power of two
	 * @param myEngine
	 * @param index used in the executor name
	 */
	public cBatchedPipelineProcessor(int size, final nEngine myEngine, int index) {
		this.myEngine = myEngine;
		// The executor queue size is rounded up to a power of two, so a requested size of 1000
		// gives 1024.
		this.myExecutor = new BatchAwareSingleThreadedExecutor(fUtilities.findNextPowerOfTwo(size), nClusterConfig.sClusterSpinStrategy, this, this, "BatchedPipelineProcessor-"+index, nClusterConfig.sClusterParkTime);		
	}
	
    /**
     * Shuts down the executor
     */
    public void close(){
    	myExecutor.shutdown();
    }

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.cPipelineProcessor#isThread(java.lang.Thread)
	 */
	public boolean isThread(Thread t) {
		// Always false, so nEngine.isPipelineThread never matches this processor's executor
		// thread.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.cPipelineProcessor#size()
	 */
	public int size() {
		return this.myExecutor.getPendingQueueSize();
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.cPipelineProcessor#put(com.zalvavio.nirvana.server.cluster.stateEngine.cRequestObject)
	 */
	public void put(final cRequestObject object) {
		myExecutor.execute(object);
	}
	
	public void run(final Object o, final boolean endOfBatch) {
		// Only put feeds the private executor, so every task object is a cRequestObject.
		processRequest((cRequestObject)o);
	}

    /**
     * Processes a queued request and maintains the request counter
     * 
     * @param object
     *            the <code>cRequestObject</code> to process
     */
	private void processRequest(final cRequestObject object) {
		// During shutdown the request is dropped without a notify, so a caller waiting on it only
		// returns when its timeout expires.
		if (cConstants.sShutdownActive) {
			return;
		}

		// A request without an event broadcasts a state cluster event and wakes the caller waiting
		// on the request object.
		if (object.event == null) {
			count = 0;
			nClusterEvent event = new nClusterEvent(nClusterEvent.sPing, myEngine.myState.myName);
			event.setStateEvent(true);
			myEngine.myState.myEngine.broadcastWithResponse(event, null, null);

			synchronized(object) {object.notify();}
		} else {
			if(object.event.isSynchronous() && myEngine.myState.state != nState.sMasterState) {
				count = 0;
			}			
			try {
				object.response = myEngine.myState.userRequest(object.req, object.event,
						object.SessionId, object.originalHandler);
			} finally {
				// Only synchronous requests have a caller waiting, so only they are notified. The
				// response is set before the notify, and the caller is woken even if processing fails.
				if(object.event.isSynchronous()) {
					synchronized (object) {
						object.notify();
					}
				}
			}
			count++;
			// The counter wraps once it passes sMaxClusterEvents. With a maximum of 3 it runs 1,
			// 2, 3 and resets to 0 on the fourth request.
			if (count > nClusterConfig.sMaxClusterEvents) {
				count = 0;
			}
		}
	}

	/**
	 * Failures are only logged. The request is not retried and no waiting caller is notified from
	 * here.
	 */
	public void handle(final Throwable throwable, final BatchAwareTask task) {
		fLogger.println(throwable);
	}
}

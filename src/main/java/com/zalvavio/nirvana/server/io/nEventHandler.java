/*
 * Passes each event straight to the wrapped batch-aware task with true as its second argument;
 * close does nothing and the queue size reported is always zero.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareCallbackTask;
import com.zalvavio.nirvana.base.events.nEvent;

public class nEventHandler {

	protected final BatchAwareCallbackTask myTask;
	
	public nEventHandler( BatchAwareCallbackTask aTask )
	{
		myTask = aTask;
	}
	public void close() {
	}

	public void execute(nEvent theEvent) {
		myTask.run(theEvent, true);
	}
	
	public int getQueueSize(){
		return 0;
	} 
}

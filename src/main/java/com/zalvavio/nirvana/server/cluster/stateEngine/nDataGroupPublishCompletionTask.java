/*
 * Completion callback for a cluster request: when it runs, it passes the stored client request,
 * event and id to the original handler's handleEvent.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

public class nDataGroupPublishCompletionTask implements nRequestCompletionTask {
	nRequestHandler myRequest;
	nEvent evt;
	long id;
	nHandler myHandler;

	public nDataGroupPublishCompletionTask(nRequestHandler r, nEvent e, long id, final nHandler originalHandler) {
		myRequest = r;
		evt = e;
		this.id = id;
		this.myHandler = originalHandler;
	}

	/**
	 * Both flags return true, so the caller waits for the cluster response and is notified
	 * synchronously.
	 */
	@Override
	public boolean waitForResponse() {
		return true;
	}

	@Override
	public boolean notifyInSync() {
		return true;
	}

	@Override
	public void execute(nClusterEvent request, nClusterEvent n) {
		myHandler.handleEvent(myRequest, evt, id);
	}

}

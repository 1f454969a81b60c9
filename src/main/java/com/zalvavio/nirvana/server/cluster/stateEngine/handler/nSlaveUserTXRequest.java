/*
 * Completion task for a user request made on a slave. When the cluster reply arrives, the
 * request's event is handled locally only if a response came back with command 3; a missing
 * response or any other command closes the client connection.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

public class nSlaveUserTXRequest implements nRequestCompletionTask
{
	private nRequestHandler myRequest;
	private nHandler myHandler;
	private long sessionId;
	
	public nSlaveUserTXRequest(nRequestHandler aRequest, nHandler aHandler, long aSessionId)
	{
		myRequest = aRequest;
		myHandler = aHandler;
		sessionId = aSessionId;
	}

	public boolean waitForResponse()
	{
		return true;
	}

	public boolean notifyInSync()
	{
		return true;
	}

	public void execute(nClusterEvent aRequest, nClusterEvent aResponse)
	{
		// if the remote store went ok, continue on, else fail.
		boolean lOk = false;
		if(aResponse != null)
		{
			int lSaveResult = aResponse.getCommand();
			lOk = (lSaveResult == 3);
		}
		
		if(lOk)
		{
			// The event handled here is the one inside the request cluster event, not the
			// response.
			myHandler.handleEvent(myRequest, aRequest.getEvent(), sessionId);
		}else
		{
			// close connection
			myRequest.getConnection().close();
		}
	}
}

/*
 * Publishes data group events across the cluster. On the master, a client event is broadcast to
 * slaves as a clone while the original is handled locally. An event from a slave is dispatched,
 * and then a pre-dispatch clone is broadcast with the ack; on a failed dispatch, only the ack is
 * sent. A slave sends the event to the master with a completion task built from the handler, the
 * event, the request id and aReal, and does not call aReal itself.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nDataStreamPublish;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nDataGroupPublishCompletionTask;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nClusterDataGroupPublisherHandler extends nBaseEventHandler
{
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
	{
		broadcastToSlaves(aEngine, (nEvent) anEvent.getClone(), aHandler, false);
		aReal.handleEvent(aHandler, anEvent, aReqId);
	}

	@Override
	public void handleMasterClusterRequest(String aId, nClusterEvent clRequest, nEngine aEngine)
	{

        nEvent anEvent = clRequest.getEvent();
        
        // The id is read before clRequest may be replaced, so the ack keeps the original request
        // id.
        int removeId = clRequest.getRequestId();

        nClusterEventHandler handler = new nClusterEventHandler(aId, clRequest);
        boolean isError = false;
        // The clone is taken before dispatch; if the request's event is not this clone afterwards,
        // a copy of the request carrying the clone is broadcast.
        nEvent orgEvent = (nEvent) clRequest.getEvent().getClone();
        if (aEngine.dispatchEvent(handler, anEvent, 0L))
        {
            if (clRequest.getEvent() != orgEvent)
            {
                clRequest = new nClusterEvent(clRequest);
                clRequest.setEvent(orgEvent);
            }
            clRequest.setBcast(true);
            
            // The broadcast is synchronous except for data stream publishes.
            clRequest.setSynchronous(!(anEvent instanceof nDataStreamPublish));
           
        }
        else
            isError = true;
        

        nClusterEvent theResponse = new nClusterEvent(nClusterEvent.sAck, clRequest);
        theResponse.setRequestId(removeId);
        // On a failed dispatch only the response is sent, nothing is broadcast
        if (isError)
            clRequest = null;
        aEngine.broadcast(clRequest, aId, theResponse);
    
	}

	@Override
	public boolean handleSlaveUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, final nHandler aReal, nEngine aEngine)
	{
        try
        {
            nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, anEvent);
            // The request is synchronous unless async publishing is enabled.
            theRequest.setSynchronous(!nState.sEnableAsyncPublishing);
            theRequest.setSubject(aHandler.getConnection().getSubject());

            aEngine.sendToMaster(theRequest, new nDataGroupPublishCompletionTask(aHandler, anEvent, aReqId, aReal));

        }
        catch (Exception e)
        {
            nClusterLogger.println(fLogger.sFatal, e);
        }
	// The method always returns false; an exception while sending is only logged.
	return false;
	}

	@Override
	public void handleSlaveClusterRequest(String aId, nClusterEvent aClRequest, nEngine aEngine)
	{
	    nEvent theEvent = aClRequest.getEvent();
        // The dispatch result is ignored, so the ack is always sent.
        aEngine.dispatchEvent(new nClusterEventHandler(aId, aClRequest), theEvent, 0l);
        sendAck(aId, aClRequest, aEngine);
	}

}

/*
 * Creates several channels in one request across the cluster. Unlike single-channel creation,
 * there is no local existence check and no rollback on the members that succeeded. The master
 * broadcasts the request, collects the responses and either creates the channels locally or
 * returns the member's exception to the client or to the requesting slave inside the ack. A slave
 * asks the master first and creates the channels locally only when no exception comes back.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nClusterMemberResponse;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

import java.util.ArrayList;

public class nClusterAddChannelsHandler extends nBaseEventHandler
{

	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
	{
		nMakeChannels makeCh = (nMakeChannels) anEvent;
		nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, makeCh);
		// The request is set as a state event unconditionally, whether or not it is synchronous.
		theRequest.setStateEvent(true);
		theRequest.setSubject(aHandler.getConnection().getSubject());
		if (makeCh.isSynchronous())
			theRequest.setStateEvent(true);
		
		nExceptionEvent theException = null;
		// If more than one member fails, the exception kept is the last one in response order.
		ArrayList theResponses = aEngine.broadcastWithResponse(theRequest, null, null);
		for (int i = 0; i < theResponses.size(); i++)
		{
			nClusterMemberResponse theRes = (nClusterMemberResponse) theResponses.get(i);

			if (theRes.getEvent() != null)
			{
				if (theRes.getEvent().getId() == nEventFactory.EXCEPTION)
					theException = (nExceptionEvent) theRes.getEvent();
			}
		}
		// The channels are created locally only when every member succeeded; otherwise the client
		// gets the exception with its own request id.
		if (theException == null)
			aReal.handleEvent(aHandler, makeCh, aReqId);
		else
		{
			theException.setRequestId(makeCh.getRequestId());
			try
			{
				aHandler.getConnection().write(theException);
			}
			catch (Exception e)
			{
				fLogger.log.report(fLogger.sFatal, e);
			}
		}

	}

	@Override
	public void handleMasterClusterRequest(String aId, nClusterEvent clRequest, nEngine aEngine)
	{

		nMakeChannels anEvent = (nMakeChannels) clRequest.getEvent();
		nClusterEventHandler handler = new nClusterEventHandler(aId, clRequest);

		// The incoming request is itself flagged as broadcast and state before being sent on to
		// the members.
		clRequest.setBcast(true);
		clRequest.setStateEvent(true);
		nExceptionEvent theException = null;

		ArrayList theResponses = aEngine.broadcastWithResponse(clRequest, aId, null);
		for (int i = 0; i < theResponses.size(); i++)
		{
			nClusterMemberResponse theRes = (nClusterMemberResponse) theResponses.get(i);

			if (theRes.getEvent() != null)
			{
				if (theRes.getEvent().getId() == nEventFactory.EXCEPTION)
					theException = (nExceptionEvent) theRes.getEvent();
			}
		}

		// Local dispatch is skipped when any member failed, but the ack below is still sent.
		if (theException == null)
			aEngine.dispatchEvent(handler, anEvent, 0L);

		nClusterEvent theResponse = new nClusterEvent(nClusterEvent.sAck, clRequest);
		theResponse.setRequestId(clRequest.getRequestId());
		// A synchronous inner event supplies the ack's request id in place of the cluster
		// request's id.
		if(clRequest.getEvent() != null && clRequest.getEvent() instanceof nSynchronous) theResponse.setRequestId(((nSynchronous) clRequest.getEvent()).getRequestId());
		if (theException != null)
			theResponse.setEvent(theException);
		try
		{
			// A failure to reply is logged, not rethrown.
			aEngine.reply(aId, theResponse);
		}
		catch (Exception e)
		{
			nClusterLogger.println(fLogger.sFatal, e);
		}
	}

	@Override
	public boolean handleSlaveUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
	{
		nMakeChannels makeCh = (nMakeChannels) anEvent;
		nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, makeCh);
		theRequest.setSubject(aHandler.getConnection().getSubject());
		try
		{
			// A failure reply from the master ends the request. An exception while sending is
			// logged, and local creation is skipped.
			nClusterEvent theResponse = aEngine.sendToMaster(theRequest);
			// A null response, or one without an event, counts as success.
			if (theResponse != null && theResponse.getEvent() != null)
			{
				if(theResponse.getEvent().getId() == nEventFactory.EXCEPTION)
				{
					nExceptionEvent ne = (nExceptionEvent) theResponse.getEvent();
					ne.setRequestId(makeCh.getRequestId());
					aHandler.getConnection().write(ne);
					return false;
				}
			}
		}
		catch (Exception e1)
		{
			nClusterLogger.println(fLogger.sFatal, e1);
			return false;
		}
		aReal.handleEvent(aHandler, makeCh, aReqId);
		return false;
	}

}

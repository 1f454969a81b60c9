/*
 * Creates a single channel across the cluster and rolls it back when any member fails. A master
 * handling a client request broadcasts it, collects the members' responses and, on any exception,
 * sends a delete-channel request to each member that succeeded, then returns the exception to the
 * client instead of creating the channel locally. A master handling a slave's request follows the
 * same steps and replies to that slave with an ack that carries the exception, if there is one. A
 * slave asks the master first. On every path, a channel that already exists locally skips the
 * distributed steps.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nClusterMemberResponse;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;

public class nClusterAddChannelHandler extends nBaseEventHandler
{
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
	{
		nMakeChannel makeCh = (nMakeChannel) anEvent;
		nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, makeCh);
		// The request is set as a state event unconditionally, whether or not the request is
		// synchronous.
		theRequest.setStateEvent(true);
		theRequest.setSubject(aHandler.getConnection().getSubject());
		if (makeCh.isSynchronous())
			theRequest.setStateEvent(true);

		// The lookup is by channel name, and the other members are consulted only when the channel
		// is absent locally.
		cChannelList clist = tlr.getInstance().get_nChannel(makeCh.getChannelAttributes().getName());
		if (clist == null)
		{
			nExceptionEvent theException = null;
			// If several members fail, the exception kept is the last one in response order.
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
			if (theException != null)
			{
				// Roll back the channel on every member that did create it
				nDeleteChannel deleteChan = new nDeleteChannel(makeCh.getChannelAttributes());
				nClusterEvent clDelete = new nClusterEvent(nClusterEvent.sData, deleteChan);
				for (int i = 0; i < theResponses.size(); i++)
				{
					nClusterMemberResponse theRes = (nClusterMemberResponse) theResponses.get(i);
					// Members that returned no event, and members that failed, get no delete; a
					// failed delete is logged and the loop goes on.
					if (theRes.getEvent() == null || theRes.getEvent().getId() == nEventFactory.EXCEPTION)
					{
						continue;
					}

					try
					{
						aEngine.request(theRes.getMemberName(), clDelete);
					}
					catch (Exception e)
					{
						fLogger.log.report(fLogger.sFatal, e);
					}
				}

			}
			// The channel is created locally only when no member failed; otherwise the client
			// receives the exception stamped with its own request id.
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
		else
			aReal.handleEvent(aHandler, makeCh, aReqId);

	}

	@Override
	public void handleMasterClusterRequest(String aId, nClusterEvent clRequest, nEngine aEngine)
	{
		nMakeChannel anEvent = (nMakeChannel) clRequest.getEvent();
		nClusterEventHandler handler = new nClusterEventHandler(aId, clRequest);
		// This path sets the broadcast and state flags on the incoming request itself before
		// forwarding it.
		clRequest.setBcast(true);

		clRequest.setStateEvent(true);
		
		nExceptionEvent theException = null;
		cChannelList clist = tlr.getInstance().get_nChannel(anEvent.getChannelAttributes().getName());
		if (clist == null)
		{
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
			if (theException != null)
			{
				// Roll back the channel on every member that did create it
				nDeleteChannel deleteChan = new nDeleteChannel(anEvent.getChannelAttributes());
				nClusterEvent clDelete = new nClusterEvent(nClusterEvent.sData, deleteChan);
				for (int i = 0; i < theResponses.size(); i++)
				{
					nClusterMemberResponse theRes = (nClusterMemberResponse) theResponses.get(i);
					if (theRes.getEvent() == null || theRes.getEvent().getId() == nEventFactory.EXCEPTION)
					{
						continue;
					}

					try
					{
						aEngine.request(theRes.getMemberName(), clDelete);
					}
					catch (Exception e)
					{
						fLogger.log.report(fLogger.sFatal, e);
					}
				}

			}
		}
		// If the channel already existed, theException stays null, so the event is still
		// dispatched locally and acked.
		if (theException == null)
			aEngine.dispatchEvent(handler, anEvent, 0L);

		nClusterEvent theResponse = new nClusterEvent(nClusterEvent.sAck, clRequest);
		theResponse.setRequestId(clRequest.getRequestId());
		if(clRequest.getEvent() != null && clRequest.getEvent() instanceof nSynchronous) 
		{
		    theResponse.setRequestId(((nSynchronous) clRequest.getEvent()).getRequestId());
		}
		// Putting the exception in as the response's event is what tells the requesting slave that
		// creation failed.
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
		// A slave asks the master first. A failure reply is written to the client and local
		// creation is skipped. If the request throws, the error is logged and local creation is skipped.
		nMakeChannel makeCh = (nMakeChannel) anEvent;
		// If the channel already exists locally, the master is not asked at all.
		cChannelList clist = tlr.getInstance().get_nChannel(makeCh.getChannelAttributes().getName());
		if (clist == null)
		{
			nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, makeCh);
			theRequest.setSubject(aHandler.getConnection().getSubject());
			try
			{
				nClusterEvent theResponse = aEngine.sendToMaster(theRequest);
				// A null response, or a response without an event, counts as success.
				if (theResponse != null && theResponse.getEvent() != null)
				{
					if (theResponse.getEvent().getId() == nEventFactory.EXCEPTION)
					{
						nExceptionEvent ne = (nExceptionEvent) theResponse.getEvent();
						ne.setRequestId(makeCh.getRequestId());
						aHandler.getConnection().write(ne);
						return false;
					}
				}
			}
			catch (Exception e)
			{
				fLogger.log.report(fLogger.sFatal, e);
				return false;
			}
			aReal.handleEvent(aHandler, makeCh, aReqId);
		}
		else
		{
			aReal.handleEvent(aHandler, makeCh, aReqId);
		}
		return false;
	}

}

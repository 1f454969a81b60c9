package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nPurgeRequest;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public class nClusterPurgeHandler extends nBaseEventHandler {

	public void handleSlaveClusterRequest(String originator, nClusterEvent request, nEngine engine) 
	{
		nEvent originalEvent = request.getEvent();
		// The ignore-ACL flag is copied from the cluster request onto the wrapped event before it
		// is dispatched.
		originalEvent.setIgnoreACL(request.getIgnoreACL());

		switch (originalEvent.getId())
		{
		case nEventFactory.PURGE:
			nPurge purge = (nPurge)originalEvent;
			cChannelList list = tlr.getInstance().get_nChannel(purge.getChannelAttributesId());
			if (list != null)
			{
				fLogger.log.report(fLogger.sSuccess, "Slave purging events " + purge.getStartEID() + " to " + purge.getEndEID() + " from " + list.getName() + " nothing requiring events in store");
				String purgeOriginator = originator;
				// When the request has a source, it replaces the immediate sender as the purge
				// originator.
				if (request.getSource()!=null) purgeOriginator = request.getSource();
				engine.dispatchEvent(new nClusterEventHandler(purgeOriginator, request), request.getEvent(), 0);				
			}	
			// The ack is sent only for synchronous purges, and it is sent even when the channel is
			// unknown.
			if (purge.isSynchronous()) sendAck(originator, request, engine);	
			break;
		case nEventFactory.PURGE_REQUEST:			
			nPurgeRequest req = (nPurgeRequest) originalEvent;
			list = tlr.getInstance().get_nChannel(req.getChannelAttributesId());

			// A channel not found locally gets no approval.
			// If either end of the range passes the last EID of interest, the end is clamped and
			// response stays unset. Example: last EID of interest 50 and a request for 10 to 80
			// gives 10 to 50 with no approval.
			if (list == null)
			{
				fLogger.log.report(fLogger.sSuccess, "Slave purge request for channel not found locally");
			}
			else if ( (req.getStartEID() > list.getLastEIDOfInterest()) || (req.getEndEID() > list.getLastEIDOfInterest()) )
			{
				req.setEndEID(list.getLastEIDOfInterest());
				fLogger.log.report(fLogger.sSuccess, "Slave NOT OK to purge " + req.getStartEID() + " to " + req.getEndEID() + " from " + list.getName() + " can only purge to " + list.getLastEIDOfInterest());
			}
			else
			{
				req.setResponse(true);
				fLogger.log.report(fLogger.sSuccess, "Slave OK to purge " + req.getStartEID() + " to " + req.getEndEID() + " from " + list.getName() + " nothing requiring events in store" );
			}
			// The ack goes out in every case, and it carries the possibly clamped end EID and the
			// response flag.
			sendAck(originator, request, engine);
			break;
		default: break;		
		}
	}
	
}

/*
 * Applies a publish that arrives from another cluster node, doing nothing when the channel is
 * unknown locally. On the master, the event is written to the channel's fanout engine under its
 * write lock and monitor, then rebroadcast to the cluster as an sData event with the originator
 * passed along. On a slave, queue-mode channels store the event and advance their last EID; other
 * channels write it to the fanout engine.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;

/**
 * 
 * Handles distribution of a publish to the local fanout engine.
 *
 */
public class nClusterPublishedHandler extends nBaseEventHandler {

	public void handleMasterClusterRequest(String originator, nClusterEvent request, nEngine engine) {
		cChannelList channel = null;
		nPublished event = (nPublished) request.getEvent();		
		try
		{
			channel = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
			if (channel!=null)
			{
				channel.requestWriteLock();
				synchronized (channel) {
					channel.getFanoutEngine().write(event);	
					engine.broadcast(new nClusterEvent(nClusterEvent.sData, event), originator, null);
				}	
			}
		}			
		finally
		{
			// The lock is released only when it was taken, which means only when a channel was
			// found.
			if (channel!=null)
			{
				channel.releaseWriteLock();
			}
		}
	}

	public void handleSlaveClusterRequest(String originator, nClusterEvent request, nEngine engine) {
		nPublished event = (nPublished)request.getEvent();
		cChannelList channel = tlr.getInstance().get_nChannel(event.getChannelAttributesId());	
		if(channel == null)
			return;
		
		synchronized (channel) {
			if(channel.getAttributes().getChannelMode()==nConstants.CHAN_MODE_QUEUE)
			{
				try {
					// Only ever raises the last EID. Example: with a last EID of 40, an event with
					// EID 42 sets it to 42, while an event with EID 38 leaves it at 40. An
					// IOException is logged and the event is still stored.
					if (channel.getLastEID() < event.getEID())
						channel.getEventManager().setLastEID(event.getEID());
				} catch (IOException e) {
					fLogger.log.report(fLogger.sFatal, e);
				}
				channel.storeEvent(event);
			}
			else
			{
				channel.getFanoutEngine().write(event, false);	
			}	
		}
	}
}

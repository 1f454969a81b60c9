/*
 * Forwards events purged from a source channel into a destination channel. It registers itself as
 * the source's purge listener on construction and delivers through an nInterRealmEventHandler.
 * When the destination is cluster-wide the handler sends to the cluster, and only the master realm
 * forwards.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fPurgeListener;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.cluster.nClusterManager;

public class nDeadEventHandler implements fPurgeListener
{
    private boolean sendToCluster;
	private cChannelList myDestination;
	private cChannelList mySource;
	private nInterRealmEventHandler myHandler;
	
	public nDeadEventHandler(cChannelList src, cChannelList dest)
	{
	    sendToCluster = false;
		myDestination = dest;
		mySource = src;
		if (myDestination.getAttributes().isClusterWide())
		{
			sendToCluster = true;
		}
		myHandler = new nInterRealmEventHandler(src, dest, sendToCluster);
		mySource.getEventManager().addPurgeListener(this);
	}

	public void purgedEvent(fBaseEvent event, boolean isPersisted)
	{
		if (sendToCluster && !nClusterManager.getInstance().isMaster())
		{
			return;
		}
		if (myDestination.getEventManager().isActive())
		{		
			// Only purges of events that were not persisted are forwarded.
			if (!isPersisted)
			{
				nPublished pub = (nPublished) event.getClone();
				// The clone is retargeted to the destination channel before delivery.
				pub.setChannelAttributesId(myDestination.getAttributes().getUniqueId());				
				// When the destination asks for stamping, the header records the source channel
				// name as bytes and the event's original key, creating a header if the event has
				// none.
				if (myDestination.getStampDictionary())
				{
    				nHeader h = pub.getHeader();
    				if (h == null)
    				{
    					h = new nHeader();
    					pub.setHeader(h);
    				}
    				h.myDeadEventChannel = fStringByteConverter.convert(mySource.getName());
    				h.myDeadEID = pub.getKey();
				}				
				myHandler.handleEvent(pub);
			}
		}
		else
		{
			mySource.getEventManager().addPurgeListener(null);
		}
	}
}

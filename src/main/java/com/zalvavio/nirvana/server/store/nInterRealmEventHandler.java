/*
 * Delivers an event into a destination channel, either through the destination's local fanout
 * engine or, when sending to the cluster, through the cluster engine as a local event. Both
 * constructors set sendToCluster when the destination is cluster-wide and the source is not, and
 * set storeWhenZero for cluster-wide queue destinations.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nHandler;

public class nInterRealmEventHandler
{
    private cChannelList myDestination;
    private boolean sendToCluster;
    private boolean storeWhenZero = false;

    public nInterRealmEventHandler(cChannelList src, cChannelList dest)
    {
        sendToCluster = false;
        myDestination = dest;
        if (myDestination.getAttributes().isClusterWide())
        {
            storeWhenZero = myDestination.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE;
            
            if (!src.getAttributes().isClusterWide())
            {
                sendToCluster = true;
            }
        }
        nHandler.checkRestarted(src);
    }
    
    /**
     * A true flag from the caller is kept even when the channels would not set it.
     */
    public nInterRealmEventHandler(cChannelList src, cChannelList dest, boolean sendToCluster)
    {
        this.sendToCluster = sendToCluster;
        myDestination = dest;
        if (myDestination.getAttributes().isClusterWide())
        {
            storeWhenZero = myDestination.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE;
            
            if (!src.getAttributes().isClusterWide())
            {
                this.sendToCluster = true;
            }
        }
        nHandler.checkRestarted(src);
    }

    public void handleEvent(nPublished pub)
    {
        // Check whether the target channel has been restarted.
        nHandler.checkRestarted(myDestination);
        if (!sendToCluster)
        {
        	boolean storeEvent = true;
        	
        	// Queue channel: assign the next key and do not store on write
        	if (myDestination.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
        	{
        		// Queue destinations take the next key from their event manager and are written
        		// without storing.
        		pub.setKey(myDestination.getEventManager().getNextKey());
        		storeEvent = false;
        	}

        	// For example, when source and destination are both cluster-wide queues the event is
        	// written locally; if the fanout write returns 0 it is stored explicitly, otherwise
        	// the destination's status is updated with its EID.
        	if (myDestination.getFanoutEngine().write(pub, storeEvent) == 0 && storeWhenZero)
        	{
        		myDestination.storeEvent(pub);
        	}
        	else if (myDestination.getAttributes().isClusterWide() && myDestination.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
        	{
        		myDestination.updateStatusWithEid(pub.getEID());
        	}
        }
        else
        {
            nClusterManager.getInstance().getEngine().handleLocalEvent(myDestination, pub, null);
        }
    }
}

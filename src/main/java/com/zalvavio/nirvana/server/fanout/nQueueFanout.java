/*
 * Hands an event to the channel's queue deliveries in position order and stops at the first one
 * reporting a non-zero write, so each event reaches at most one queue consumer.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.store.cChannelList;

public final class nQueueFanout extends nFanoutEngine
{
    public nQueueFanout(cChannelList myChannel)
    {
        super(myChannel);
    }
    
    public final int write(nPublished event, nFilterEvent filterEvent, boolean onlyActive)
    {
        int eventWritten = 0;
        int pos = 0;
        long size = myChannel.getQueueRequestsSize();
        while (eventWritten == 0 && pos < myChannel.getQueueRequestsSize()) 
        {
            nQueueDelivery queue = (nQueueDelivery)myChannel.getQueueDelivery(pos);
            if (queue.getConnection().isAlive() || !queue.isClosed()) eventWritten = queue.write(event, filterEvent, pos);
            // Any size change, growth included, keeps pos where it is, so the entry now at that
            // position is tried next rather than skipped.
            if (size != myChannel.getQueueRequestsSize())//entry deleted 
            {
                size = myChannel.getQueueRequestsSize();
            }            
            else
            {
                pos++;
            }
        }
        return eventWritten;
    }
}

package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nNamedDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * nQueueUserHelper to hold common code used when dealing with nQueueUsers. 
 */
public class nQueueUserHelper 
{
    /**
     * Removes named queues on a connection when a client has stopped receiving events
     * 
     * @param _c the connection
     * @param c the channel
     * @param handler this handler is used to push an event onto when removing the a connection. This will tidy up the named queues
     */
    public static void removeConnectionFromStore(cChannelList c, fBaseConnection _c, nRequestHandler handler)
    {
        // This holds the same channel lock as subscribe and unsubscribe while walking the delivery
        // list.
        synchronized (c)
        {
            // The size is read again on each pass because removals shrink the list.
            for (int i = 0; i < c.getQueueRequestsSize(); i++)
            {
                nConnectionDelivery ncd = c.getQueueDelivery(i);

                if (ncd instanceof nNamedDelivery)
                {
                    nNamedDelivery nqd = (nNamedDelivery) ncd;

                    // Connection ids are compared without regard to case.
                    if (nqd.getConnection().getID().equalsIgnoreCase(_c.getID()))
                    {
                        c.delQueueDelivery(nqd);
                        // Removal shifts the next entry into slot i, so i steps back to avoid
                        // skipping it. For example, removing entry 2 moves entry 3 into slot 2.
                        i--;
                        fLogger.log.report(fLogger.sInformative,    
                                "Cancelled channel iterator request " + _c.getID());
                    }
                }
                else if (ncd instanceof nQueueDelivery)
                {
                    nQueueDelivery qd = (nQueueDelivery) ncd;
                    if (qd.getConnection().getID().equalsIgnoreCase(_c.getID()))
                    {
                        // Queue deliveries are not removed here. A remove event naming the
                        // delivery id is queued on the handler to be handled later, so the list is
                        // unchanged and i does not step back.
                        nRemoveSub pushEvent = new nRemoveSub(c.getAttributes().getUniqueId(),-1L);
                        pushEvent.setNameId(ncd.getId());
                        handler.pushEventForLater(pushEvent);
                    }                    
                }
            }
        }
    }
}

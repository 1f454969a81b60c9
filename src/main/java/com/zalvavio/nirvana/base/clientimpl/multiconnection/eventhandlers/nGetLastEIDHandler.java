/*
 * Answers a last-event-id query on a multi-connection store by adding up the event counts reported
 * by each connection. The total is set on the original request, and the request's id is set to the
 * store group's current event identifier plus that total.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

class nGetLastEIDHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    
    nGetLastEIDHandler(EventProcessor ep, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.GET_LAST_EID, ep);
        this.storeManager = storeManager;
    }
    
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent original)
    {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nGetLastEID)original, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiInboundEventWrapper)
    {
        int count = 0;
        // Empty slots and replies of any other event type add nothing to the sum.
        for (nEvent event : multiInboundEventWrapper.getOutgoingEventWrappers())
        {
            if (event == null) continue;
            nSynchronousCallbackWrapper inboundEvent = (nSynchronousCallbackWrapper)event;
            if (inboundEvent.getInboundEvent().getId() != nEventFactory.GET_LAST_EID) continue;
            count += ((nGetLastEID)inboundEvent.getInboundEvent()).getEventCount();
        }
        nGetLastEID ple = (nGetLastEID)multiInboundEventWrapper.getOriginalEvent();
        ple.setEventCount(count);
        // Example: current identifier 10 with replies of 3 and 4 events gives a count of 7 and an
        // id of 17.
        ple.setEID(storeManager.getStoreList(ple.getChannelAttributesId()).getCurrentEventIdentifier()+count);
        return ple;
    }    
}

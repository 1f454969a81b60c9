/*
 * Deletes one channel through every connection and, once replies are back, drops the channel from
 * the local store manager using the attributes carried in the original request, which is what gets
 * returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

class nDeleteChannelHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    
    nDeleteChannelHandler(EventProcessor ep, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.DEL_CHANNEL, ep);
        this.storeManager = storeManager;
    }
    
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent original)
    {
        //Multiplex out this to all sessions
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nDeleteChannel)original, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiInboundEventWrapper)
    {
        nDeleteChannel inboundDC = (nDeleteChannel)multiInboundEventWrapper.getOriginalEvent();
        // Removal waits for the inbound step, so the store stays registered while the delete is
        // out on the connections.
        storeManager.remove(inboundDC.getChannelAttributes());
        return inboundDC;
    }    
}

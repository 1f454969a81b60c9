/*
 * Deletes a batch of channels across all connections, then rewrites the batch's response with the
 * base attributes of each channel that was removed locally. The inbound step first checks the
 * replies. It then goes through the request entries, finds each channel in the store manager,
 * resolves its base channel through the helper, removes it, and stores those base attributes in
 * that entry's place.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nAbstractChannel;

class nDeleteChannelsHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    private final nStoreManagerHelper storeManagerHelper;
    
    nDeleteChannelsHandler(EventProcessor ep, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.DEL_CHANNELS, ep);
        this.storeManager = storeManager;
        // The helper is taken once here and used to resolve each deleted channel's base channel.
        this.storeManagerHelper = storeManager.getStoreManagerHelper();
    }
    
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent original)
    {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nDeleteChannels)original, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiInboundEventWrapper)
    {
        // Every connection that replies must reply with event 38 whose results are all nDeleteChannel. Anything
        // else aborts with UnsupportedOperationException before any store is removed.
        nSynchronousCallbackWrapper[] esc = (nSynchronousCallbackWrapper[])multiInboundEventWrapper.getOutgoingEventWrappers();
        for (nSynchronousCallbackWrapper ex : esc)
        {
            if (ex == null)
            {
                continue;
            }
            nEvent inboundEvent = ex.getInboundEvent();
            if (inboundEvent.getId() != nEventFactory.DEL_CHANNELS)
            {
                throw new UnsupportedOperationException("Encountered a unexpected state");
            }
            
            nDeleteChannels ncs = (nDeleteChannels)inboundEvent;
            fExternalable[] attr = ncs.getResults();
            for (fExternalable fx : attr)
            {
                if (fx instanceof nDeleteChannel == false)
                {
                    throw new UnsupportedOperationException("Encountered a unexpected state");
                }
            }
        }
        // The request itself becomes the response; its request attributes are written over in
        // place and then set as the response attributes.
        nDeleteChannels protoInbound = (nDeleteChannels)multiInboundEventWrapper.getOriginalEvent();
        fExternalable[] attrRes = protoInbound.getRequestAttributes();
        //Replace the original attributes with the base channel attributes
        for (int i=0; i < attrRes.length; i++)
        {
            nChannelAttributes cattr = ((nDeleteChannel)attrRes[i]).getChannelAttributes(); 
            nAbstractChannel aChan = storeManager.get(cattr);
            // A channel the store manager does not know keeps its nDeleteChannel entry, so the
            // response can mix delete entries with channel attributes.
            if (aChan != null)
            {
                nChannelAttributes attr = storeManagerHelper.getBaseChannel(aChan).getBaseChannelAttributes();
                attrRes[i] = attr;
                // The store is removed under the base attributes, the same value that goes into
                // the response entry.
                storeManager.remove(attr);
            }
        }
        protoInbound.setResponseAttributes(attrRes);
        return protoInbound;
    }    
}

/*
 * Creates one channel on every connection and registers a single combined store for it in the
 * store manager. Before sending, the request's attributes are marked to ignore cluster flag
 * problems. On the way back, replies are sorted by connection into created attributes or an error,
 * and the first created attributes found are copied and given a new unique id. These become the
 * combined channel's attributes, and they replace the attributes in the returned request.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;

class nMakeChannelHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    
    nMakeChannelHandler(EventProcessor ep, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.ADD_CHANNEL, ep);
        this.storeManager = storeManager;
    }
    
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent original)
    {
        ((nMakeChannel)original).getChannelAttributes().setIgnoreClusterFlagProblems();
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nMakeChannel)original, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiInboundEventWrapper)
    {
        nSynchronousCallbackWrapper[] esc = (nSynchronousCallbackWrapper[])multiInboundEventWrapper.getOutgoingEventWrappers();
        // One slot per connection; a slot stays null where that connection sent no reply or
        // replied with something other than ADD_CHANNEL.
        nChannelAttributes[] capt1 = new nChannelAttributes[eventProcessor.getCountOfConnections()];
        
        nChannelAttributes firstCap = null;
        
        nEvent error = null;
        for (int i=0; i  < eventProcessor.getCountOfConnections(); i++)
        {
            nSynchronousCallbackWrapper ecw = esc[i];
            if (ecw != null)
            {
                nEvent reply = ecw.getInboundEvent();
                switch (reply.getId())
                {
                    case nEventFactory.ADD_CHANNEL:
                    {
                        capt1[i] = ((nMakeChannel)reply).getChannelAttributes();
                        if (firstCap == null)
                        {   
                            firstCap = capt1[i];
                        }
                        
                        break;
                    }
                    default:
                    {
                        // Only the last non-ADD_CHANNEL reply is kept; earlier ones are
                        // overwritten.
                        error = reply;
                        break;
                    }
                }
            }
        }
        //firstCap is null only if no connection created the channel
        if (firstCap == null)
        {
            // The result is that error reply, or null when no connection replied at all.
            return error;
        }
        
        nMakeChannel protoRet = (nMakeChannel)multiInboundEventWrapper.getOriginalEvent();
        //Add the store/channel to the Store list;
        nChannelAttributes nca = new nChannelAttributes(firstCap);
        nca.regenerateUniqueId();
        
        // The store is registered only when the created mode matches the requested mode; otherwise
        // the new attributes are still returned but nothing is added to the store manager.
        if (nca.getChannelMode() == protoRet.getChannelAttributes().getChannelMode()) 
        {  
            if (nca.getChannelMode() == nConstants.CHAN_MODE_QUEUE)
            {
                storeManager.createAndPutQueue(nca, capt1);
            }
            else
            {
                storeManager.createAndPutChannel(nca, capt1);
            }
        }
        protoRet.setChannelAttributes(nca);
        return protoRet;
    } 
}

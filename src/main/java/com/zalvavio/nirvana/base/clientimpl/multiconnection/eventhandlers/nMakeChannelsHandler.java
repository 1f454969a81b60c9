/*
 * Creates a batch of channels across all connections and registers each channel on the connections
 * that created it. Outbound, every requested entry is marked to ignore cluster flag problems
 * before the batch is sent to every connection. Inbound, each reply's results are spread into two
 * grids, one for created attributes and one for errors, each with a row per requested channel and
 * a column per connection. The response starts as a copy of the request entries. For each channel,
 * that entry is then replaced by an error when no connection created it, or by fresh attributes
 * registered in the store manager when some did.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;

class nMakeChannelsHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    
    nMakeChannelsHandler(EventProcessor ep, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.ADD_CHANNELS, ep);
        this.storeManager = storeManager;
    }
    
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent original)
    {
        fExternalable[] attrs = ((nMakeChannels)original).getRequestAttributes();
        for (fExternalable attr : attrs)
        {
            ((nMakeChannel)attr).getChannelAttributes().setIgnoreClusterFlagProblems();
        }
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nMakeChannels)original, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiInboundEventWrapper)
    {
        // The array cast assumes every slot is either null or a synchronous callback wrapper.
        nSynchronousCallbackWrapper[] esc = (nSynchronousCallbackWrapper[])multiInboundEventWrapper.getOutgoingEventWrappers();
        nChannelAttributes[][] capt1 = null;
        nEvent[][] error = null;
        for (int i=0; i < esc.length; i++)
        {
            nSynchronousCallbackWrapper ex = esc[i];
            if (ex == null)
            {
                // A connection that was down got no request; its slots stay null
                continue;
            }
            nEvent inboundEvent = ex.getInboundEvent();
            if (inboundEvent.getId() != nEventFactory.ADD_CHANNELS)
            {
                // Any reply other than ADD_CHANNELS aborts the whole batch before anything is
                // registered.
                throw new UnsupportedOperationException("Encountered a unexpected state");
            }

            nMakeChannels ncs = (nMakeChannels)inboundEvent;
            fExternalable[] attr = ncs.getResults();
            // Both grids are sized from the first reply's result count, so later replies are
            // expected to return the same number of results in the same order.
            if (capt1 == null)
            {
                capt1 = new nChannelAttributes[attr.length][];
                for (int a = 0; a < capt1.length; a++) 
                {
                    capt1[a] = new nChannelAttributes[esc.length];
                }
                error = new nEvent[attr.length][];
                for (int a = 0; a < error.length; a++) 
                {
                    error[a] = new nEvent[esc.length];
                }
            }

            for (int y=0; y < attr.length; y++)
            {
                fExternalable fx = attr[y];
                // Each result is either created attributes or an error event; exactly one of the
                // two grid cells for that channel and connection is set.
                if (fx instanceof nMakeChannel)
                {
                    nMakeChannel fm = (nMakeChannel)fx;
                    capt1[y][i] = fm.getChannelAttributes();
                    error[y][i] = null;
                }
                else
                {
                    nEvent sx = (nEvent)fx;
                    capt1[y][i] = null;
                    error[y][i] = sx;
                }
            }
        }
        
        nMakeChannels multiInbound = (nMakeChannels)multiInboundEventWrapper.getOriginalEvent();
        //Copy the original attributes
        fExternalable[] origAttr = new fExternalable[multiInbound.getRequestAttributes().length];
        System.arraycopy(multiInbound.getRequestAttributes(), 0, origAttr, 0, origAttr.length);
        multiInbound.setResponseAttributes(origAttr);
        
        if (capt1 == null)
        {
            // No connection replied, so the response is just the copy of the request.
            return multiInbound;
        }
        
        //Loop all the channels that have been created
        OUTER: for (int x=0; x < capt1.length; x++)
        {
            //Inner strip any complete null results and set the corresponding error to the output
            boolean nullList = true;
            for (nChannelAttributes c : capt1[x])
                if (c != null) { nullList = false; break; }
            // Example: channel x failed on connections 0 and 1 with errors e0 and e1, so its
            // response entry becomes e0, the error from the lowest connection index.
            if (nullList == true)
            {
                for (nEvent e : error[x])
                    if (e != null) 
                    { 
                        origAttr[x] = e; //Null outputs so return errors 
                        break;
                    }   
                continue OUTER;
            }
            else
            {
                nChannelAttributes[] hiddenAttributes = capt1[x];
                
                // The requested mode decides whether each created copy is registered in the store
                // manager.
                nChannelAttributes requestedAttributes = ((nMakeChannel)multiInbound.getRequestAttributes()[x]).getChannelAttributes();
                // Every connection index that created the channel gets its own copy with a fresh unique id
                // and its own registration; the response entry keeps the copy made for the last such connection.
                for (int i=0; i < esc.length; i++)
                {
                    if (hiddenAttributes[i] == null)
                    {
                        continue;
                    }
                    nChannelAttributes nca = new nChannelAttributes(hiddenAttributes[i]);
                    nca.regenerateUniqueId();
                    // On a mode mismatch nothing is registered, but the copy still goes into the
                    // response.
                    if (nca.getChannelMode() == requestedAttributes.getChannelMode()) 
                    {  
                        if (nca.getChannelMode() == nConstants.CHAN_MODE_QUEUE)
                        {
                            storeManager.createAndPutQueue(nca, hiddenAttributes);
                        }
                        else
                        {
                            storeManager.createAndPutChannel(nca, hiddenAttributes);
                        }
                    }
                    ((nMakeChannel)origAttr[x]).setChannelAttributes(nca);
                }
            }
        }
        return multiInbound;
    }    
}

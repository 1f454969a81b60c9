/*
 * Combines the channel lists of several connections into the one list the session sees. Each
 * connection's reply is read from its synchronous callback wrapper. List replies are merged by
 * store name. The first reply that is not a list is kept aside, so it can stand for the whole
 * answer when no store was listed at all. Otherwise the merged list is written into the original
 * request, which is then returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The channel list request (event id 23) goes to every connection. The reply lists each store
 * once, by name, in the order the connections first reported it; a store the session already
 * knows is listed with the session's attributes.
 */
class nGetChannelListHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;

    nGetChannelListHandler(EventProcessor processor, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.USER_GET_CHANNEL_LIST, processor);
        this.storeManager = storeManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nGetChannelList) event, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        // Insertion order keeps stores in first-seen order, and the first connection to name a
        // store decides which attributes are kept for it; if two connections both list "orders",
        // the later entry is dropped.
        Map<String, nChannelAttributes> merged = new LinkedHashMap<String, nChannelAttributes>();
        nEvent other = null;
        for (nEvent event : wrapper.getOutgoingEventWrappers())
        {
            if (event == null)
            {
                continue;
            }
            nEvent inbound = ((nSynchronousCallbackWrapper) event).getInboundEvent();
            // A null reply also fails the instanceof test, but storing it leaves other null, so
            // only real replies that are not lists are kept.
            if (!(inbound instanceof nGetChannelList))
            {
                if (other == null)
                {
                    other = inbound;
                }
                continue;
            }
            Vector<nChannelAttributes> list = ((nGetChannelList) inbound).getChannelList();
            if (list == null)
            {
                continue;
            }
            for (nChannelAttributes attr : list)
            {
                if (!merged.containsKey(attr.getName()))
                {
                    merged.put(attr.getName(), attr);
                }
            }
        }
        nGetChannelList original = (nGetChannelList) wrapper.getOriginalEvent();
        if (merged.isEmpty() && other != null)
        {
            // no connection answered with a list: the first other reply (security, exception)
            return other;
        }
        Vector<nChannelAttributes> result = new Vector<nChannelAttributes>();
        for (nChannelAttributes attr : merged.values())
        {
            // A store the session already tracks is reported with the session's own attributes
            // rather than the copy this connection sent.
            com.zalvavio.nirvana.client.nAbstractChannel known = storeManager.get(attr);
            result.add(known != null ? storeManager.getStoreManagerHelper().getAttributes(known) : attr);
        }
        original.setChannelList(result);
        return original;
    }
}

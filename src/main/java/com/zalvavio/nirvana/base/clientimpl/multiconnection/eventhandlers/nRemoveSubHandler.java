/*
 * Removes a subscription on every connection of a multi-connection store. The outbound step only
 * wraps the request with the calling thread, and the inbound step does the work. It looks up the
 * store group by the request's channel attributes id and calls removeSubscriber on the base
 * channel behind each connection's hidden store. The store group's event mappings are cleared only
 * when no connection failed, and the original request is returned as the reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

class nRemoveSubHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    private final nStoreManagerHelper storeManagerHelper;


    nRemoveSubHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.USER_UNSUBSCRIBE,
              eventProcessor);
        this.storeManager = storeManager;
        // Fetched once here and used later to map each hidden store wrapper to its base channel
        // implementation.
        this.storeManagerHelper = storeManager.getStoreManagerHelper();
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent nEvent)
    {
        // No per-connection events are attached, because processEventInbound removes the
        // subscribers directly.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nRemoveSub)nEvent);
    }
    
    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nRemoveSub originalEvent = (nRemoveSub) wrapper.getOriginalEvent();
        StoreGroup storeList = this.storeManager.getStoreList(originalEvent.getChannelAttributesId());
        Exception failure = null;
        // Index i is the connection slot; a null hidden store means the store has no counterpart
        // on that connection, so it is skipped.
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
        {
            nAbstractChannel channel = storeList.getHiddenStoreList()[i];
            if (channel != null)
            {
                nChannelImpl baseChannel = storeManagerHelper.getBaseChannel(channel);
                try
                {
                    baseChannel.removeSubscriber(originalEvent.isSynchronous());
                }
                catch (nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException e)
                {
                    e.printStackTrace();
                    Constants.logger.trace("We have encountered a failure boom");
                    // Later failures overwrite earlier ones, so only the last caught exception
                    // becomes the cause; for example, failures on connections 0 and 2 report the
                    // exception from connection 2.
                    failure = e;
                }
            }
        }
        // As a subscribe does, the other connections are still tried; then a failure goes to the
        // caller and the mappings are kept, since that subscription still delivers and acks.
        if (failure != null)
        {
            throw new IllegalStateException(failure);
        }
        // Reached only when every non-null hidden store removed its subscriber, including the case
        // where every slot is null.
        storeList.clearEventMappings();
        return wrapper.getOriginalEvent();
    }

}

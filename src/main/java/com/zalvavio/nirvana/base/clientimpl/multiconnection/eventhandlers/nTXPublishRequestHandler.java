package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;

/**
 * Sends the events of a transaction (event id 13) only to the connection that owns the
 * transaction, retargeted at that connection's store. No reply is waited for.
 */
class nTXPublishRequestHandler extends EventHandler
{
    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXPublishRequestHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_PUBLISH_REQUEST, eventProcessor);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXPublishRequest incoming = (nTXPublishRequest) event;
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(incoming.getTXId());
        long hiddenStoreId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(incoming.getChannelAttributesId(), connectionId);
        long translatedTxId = transactionalHandlerHelper.createTransactionalIdentifier(connectionId, incoming.getTXId());
        // The events are the caller's objects: they are retargeted in place, as the commit
        // handler does.
        for (Object obj : incoming.getEvents())
        {
            ((nPublished) obj).setChannelAttributesId(hiddenStoreId);
        }
        nTXPublishRequest request = new nTXPublishRequest(hiddenStoreId, translatedTxId, incoming.getEvents(), incoming.getTTL());
        nEvent[] outgoing = new nEvent[this.eventProcessor.getCountOfConnections()];
        outgoing[connectionId] = request;
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), incoming, outgoing);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        return null;
    }
}

/*
 * Asks one connection whether a transaction committed and returns its answer. The owning
 * connection index comes from the caller's transaction id, and only the transaction id is
 * translated, since no store id is involved. The new request takes the caller's TTL, persistence
 * flag and key through setters. processEventInbound re-derives the same index from the original
 * event to read that connection's reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;

import java.util.concurrent.CountDownLatch;

/**
 * Asks only the connection that owns the transaction whether it was committed (event id 19),
 * with that connection's transaction id.
 */
class nTXIsCommittedHandler extends EventHandler
{
    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXIsCommittedHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_ISCOMMITTED, eventProcessor);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXIsCommitted incoming = (nTXIsCommitted) event;
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(incoming.getTXId());
        long translatedTxId = transactionalHandlerHelper.createTransactionalIdentifier(connectionId, incoming.getTXId());
        nTXIsCommitted request = new nTXIsCommitted(translatedTxId);
        request.setTTL(incoming.getTTL());
        request.setPersistant(incoming.isPersistant());
        request.setKey(incoming.getKey());
        // One slot per connection, with only the owner's slot set. An index outside the connection
        // count throws ArrayIndexOutOfBoundsException.
        nSynchronousCallbackWrapper[] eventWrappers = new nSynchronousCallbackWrapper[this.eventProcessor.getCountOfConnections()];
        eventWrappers[connectionId] = new nSynchronousCallbackWrapper(request);
        // The latch count of one means only the owning connection's reply is waited for.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), incoming, eventWrappers, new CountDownLatch(1));
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nTXIsCommitted original = (nTXIsCommitted) wrapper.getOriginalEvent();
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(original.getTXId());
        return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connectionId]).getInboundEvent();
    }
}

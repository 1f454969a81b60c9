/*
 * Routes a transaction abort to a single connection and returns that connection's answer. The
 * connection index is decoded from the caller's transaction id. The store id and transaction id
 * are then translated for that connection, and a fresh abort carries them with the caller's TTL.
 * processEventInbound decodes the same index again from the original event to find the reply slot,
 * so both decodings must agree.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXAbort;

import java.util.concurrent.CountDownLatch;

/**
 * Sends a transaction abort (event id 15) only to the connection that owns the transaction,
 * addressed to that connection's store and transaction id.
 */
class nTXAbortHandler extends EventHandler
{
    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXAbortHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_ABORT, eventProcessor);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXAbort incoming = (nTXAbort) event;
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(incoming.getTXId());
        long hiddenStoreId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(incoming.getChannelAttributesId(), connectionId);
        long translatedTxId = transactionalHandlerHelper.createTransactionalIdentifier(connectionId, incoming.getTXId());
        nTXAbort abort = new nTXAbort(hiddenStoreId, translatedTxId, incoming.getTTL());
        // The array has one slot per connection, but only the owning slot is filled. connectionId
        // must be below getCountOfConnections, or the array store throws
        // ArrayIndexOutOfBoundsException.
        nSynchronousCallbackWrapper[] eventWrappers = new nSynchronousCallbackWrapper[this.eventProcessor.getCountOfConnections()];
        eventWrappers[connectionId] = new nSynchronousCallbackWrapper(abort);
        // A latch count of one waits for just the single reply.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), incoming, eventWrappers, new CountDownLatch(1));
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nTXAbort original = (nTXAbort) wrapper.getOriginalEvent();
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(original.getTXId());
        return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connectionId]).getInboundEvent();
    }
}

/*
 * Routes a transaction commit to a single connection and returns that connection's answer. The
 * connection index is decoded from the caller's transaction id. The store id and transaction id
 * are translated for that connection, and a fresh commit carries them with the caller's TTL and
 * publish time. processEventInbound decodes the same index from the original event to pick the
 * reply slot, so the two decodings must agree.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXCommit;

import java.util.concurrent.CountDownLatch;

/**
 * Sends a transaction commit (event id 14) only to the connection that owns the transaction,
 * addressed to that connection's store and transaction id.
 */
class nTXCommitHandler extends EventHandler
{
    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXCommitHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_COMMIT, eventProcessor);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nTXCommit incoming = (nTXCommit) event;
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(incoming.getTXId());
        long hiddenStoreId = transactionalHandlerHelper.lookUpHiddenStoreIdentifier(incoming.getChannelAttributesId(), connectionId);
        long translatedTxId = transactionalHandlerHelper.createTransactionalIdentifier(connectionId, incoming.getTXId());
        nTXCommit commit = new nTXCommit(hiddenStoreId, translatedTxId, incoming.getTTL(), incoming.getPublishTime());
        // Only the owning slot is filled, and the others stay null. An index at or above the
        // connection count throws ArrayIndexOutOfBoundsException here.
        nSynchronousCallbackWrapper[] eventWrappers = new nSynchronousCallbackWrapper[this.eventProcessor.getCountOfConnections()];
        eventWrappers[connectionId] = new nSynchronousCallbackWrapper(commit);
        // The latch count of one matches the single filled slot, so only one reply is awaited.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), incoming, eventWrappers, new CountDownLatch(1));
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nTXCommit original = (nTXCommit) wrapper.getOriginalEvent();
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(original.getTXId());
        return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connectionId]).getInboundEvent();
    }
}

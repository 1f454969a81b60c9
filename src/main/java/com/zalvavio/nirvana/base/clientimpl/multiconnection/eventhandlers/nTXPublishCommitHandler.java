/*
 * Sends a transactional publish commit to the one connection that owns the transaction. The
 * outbound step derives that connection from the transaction id and finds the hidden store on it.
 * It points every published event at that store and puts a rebuilt commit, with a translated
 * transaction id, in the matching slot of an array sized to the connection count. The inbound step
 * recomputes the connection id from the original event and reads the reply from that slot, so the
 * helper must map a transaction id to the same connection on both calls.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;

import java.util.concurrent.CountDownLatch;

class nTXPublishCommitHandler extends EventHandler
{

    private final TransactionalHandlerHelper transactionalHandlerHelper;

    nTXPublishCommitHandler(EventProcessor eventProcessor, TransactionalHandlerHelper transactionalHandlerHelper)
    {
        super(nEventFactory.USER_TX_PUBLISH_COMMIT,
              eventProcessor);
        this.transactionalHandlerHelper = transactionalHandlerHelper;
    }

    @SuppressWarnings("unchecked")
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent nEvent)
    {
        nTXPublishCommit incomingEvent = (nTXPublishCommit) nEvent;
        // The result is used below as an array index, so it has to lie between zero and the
        // connection count minus one.
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(incomingEvent.getTXId());
        long hiddenStoreId =transactionalHandlerHelper.lookUpHiddenStoreIdentifier(incomingEvent.getChannelAttributesId(), connectionId);
        long translatedTxId = transactionalHandlerHelper.createTransactionalIdentifier(connectionId, incomingEvent.getTXId());
        Vector events = incomingEvent.getEvents();
        // The events are changed in place and the same Vector goes into the new commit, so the
        // caller's event objects end up carrying the hidden store's id.
        for (Object obj : events)
        {
            nPublished pubEvent = (nPublished)obj;
            pubEvent.setChannelAttributesId(hiddenStoreId);
        }
        // TTL and publish time are carried over unchanged; only the store id and the transaction
        // id are translated.
        nTXPublishCommit commit = new nTXPublishCommit(hiddenStoreId,events,translatedTxId,incomingEvent.getTTL(),incomingEvent.getPublishTime());
        // The slots for every other connection stay null, so nothing is placed there for them.
        nSynchronousCallbackWrapper[] eventWrappers = new nSynchronousCallbackWrapper[this.eventProcessor.getCountOfConnections()];
        eventWrappers[connectionId] = new nSynchronousCallbackWrapper(commit);
        // A latch count of one matches the single filled slot.
        OutgoingEventMultiplexWrapper wrapper = new OutgoingEventMultiplexWrapper(Thread.currentThread(),
                                                                                  incomingEvent,
                                                                                  eventWrappers,
                                                                                  new CountDownLatch(1));
        return wrapper;
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nTXPublishCommit originalEvent = (nTXPublishCommit) wrapper.getOriginalEvent();
        int connectionId = transactionalHandlerHelper.extractConnectionFromTransaction(originalEvent.getTXId());
        // Reads the reply from the same slot that was filled outbound; the cast matches the
        // wrapper type stored there.
        return ((nSynchronousCallbackWrapper) wrapper.getOutgoingEventWrappers()[connectionId]).getInboundEvent();
    }

}

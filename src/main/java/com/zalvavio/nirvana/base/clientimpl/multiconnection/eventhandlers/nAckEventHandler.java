/*
 * Handles acks and rollbacks for named subscriptions on a store that spans several connections.
 * Outbound events are only wrapped together with the sending thread. The inbound path resolves
 * each visible event id through the store's StoreGroup to the hidden channel, hidden event id and
 * durable id it came from, then sends the ack or rollback on that connection. A rollback whose
 * first id is Long.MIN_VALUE is instead sent to every connection that holds the store. The
 * original event is returned unchanged once all sends succeed.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nAckEventHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;

    nAckEventHandler(EventProcessor processor, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.ACK_NAMEDSUB, processor);
        this.storeManager = storeManager;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nAckEvent)event);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nAckEvent ackEvent = (nAckEvent)wrapper.getOriginalEvent();
        // Keyed by the visible store's unique id; the group holds one hidden store per connection
        // position.
        StoreGroup storeList = storeManager.getStoreList(ackEvent.getChannelAttributesId());
        long[] originatingEids = ackEvent.getEIDs();
        if(ackEvent.isCommit())
        {
            for(long originatingEid : originatingEids)
            {
                // A null result means no mapping is held for this id, and the id is skipped.
                StoreGroup.EventGrouping eventGrouping = storeList.getAndReleaseEvent(originatingEid);
                if(eventGrouping != null)
                {
                    // A failure is printed and passed to the caller, as a queue commit does; the
                    // failed id is mapped again and the ids after it stay mapped.
                    try
                    {
                        // Each id is acked alone on its own grouping's channel, so ids in one ack
                        // that map to different connections each reach the right one.
                        eventGrouping.getEventChannel().sendNamedAck(new long[]{eventGrouping.getHiddenEventIdentifier()}, eventGrouping.getDurableIdentifier(), ackEvent.isSynchronous(), ackEvent.isAckIndividual());
                    }
                    catch (nSessionNotConnectedException | nSessionPausedException | nIllegalArgumentException | nRequestTimedOutException ex)
                    {
                        // TODO proper exception handling
                        ex.printStackTrace();
                        storeList.restoreEvent(eventGrouping);
                        throw new UnsupportedOperationException(ex);
                    }
                }
            }
        }
        else if (originatingEids[0] == Long.MIN_VALUE)
        {
            // Walks connection positions 0 to count - 1, so the group's hidden store array must
            // have an entry for each connection.
            for(int i = 0; i < this.eventProcessor.getCountOfConnections();i++)
            {
                nAbstractChannel eventChannel = storeList.getHiddenStoreList()[i];
                if(eventChannel == null)
                {
                    // A null entry means that connection holds no copy of this store.
                    continue;
                }
                try
                {
                    nChannelImpl channel = this.storeManager.getStoreManagerHelper().getBaseChannel(eventChannel);
                    // The whole id array, marker included, is passed on, together with the durable
                    // id that the named subscription's group holds for connection i.
                    channel.sendNamedRollback(ackEvent.getEIDs(), storeList.getDurableManager().getDurableGroup(ackEvent.getNameId()).getHiddenDurableList()[i].getID(),ackEvent.isSynchronous(),ackEvent.isAckIndividual());
                }
                catch (nSessionNotConnectedException | nSessionPausedException | nIllegalArgumentException | nRequestTimedOutException ex)
                {
                    // TODO proper exception handling
                    // Only printed: this rollback of everything is sent best-effort, and its
                    // caller (nChannel.createIterator) goes on whether or not it was sent.
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            for(long originatingEid : originatingEids)
            {
                StoreGroup.EventGrouping eventGrouping = storeList.getAndReleaseEvent(originatingEid);
                if(eventGrouping != null)
                {
                    try
                    {
                        eventGrouping.getEventChannel()
                                .sendNamedRollback(new long[]{eventGrouping.getHiddenEventIdentifier()}, eventGrouping.getDurableIdentifier(), ackEvent.isSynchronous(), ackEvent.isAckIndividual());
                    }
                    catch (nSessionNotConnectedException | nSessionPausedException | nIllegalArgumentException | nRequestTimedOutException ex)
                    {
                        // TODO proper exception handling
                        ex.printStackTrace();
                        storeList.restoreEvent(eventGrouping);
                        throw new UnsupportedOperationException(ex);
                    }
                }
            }
        }

        return wrapper.getOriginalEvent();
    }
}

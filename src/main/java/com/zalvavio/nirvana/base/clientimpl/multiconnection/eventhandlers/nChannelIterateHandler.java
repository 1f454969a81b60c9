/*
 * Turns one channel-iterate request on a store spread over several connections into per-connection
 * iterator work, chosen by the request's command. The outbound step looks up the store group by
 * the request's channel attributes id and then does one of several things. It opens, closes, acks
 * or rolls back the iterators held by that group's synchronous consumer manager, one slot per
 * connection. For a next request it returns a synchronous wrapper built around a fresh one-count
 * latch. The inbound step finishes only next requests: it takes the reply the manager collected
 * and copies its event data into the original request, or passes a different reply through
 * unchanged.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousConsumerOutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousEventConsumerManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nChannelIteratorWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Handler registered for CHANNEL_ITERATE events; every outbound path except next falls through to
 * a plain wrapper around the original request.
 */
class nChannelIterateHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    
    nChannelIterateHandler(EventProcessor ep, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.CHANNEL_ITERATE, ep);
        this.storeManager = storeManager;
    }
    
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent original)
    {
        nChannelIterate ci = (nChannelIterate)original;
        // Every command uses this same store group, so the channel attributes id must be one the
        // store manager already holds.
        StoreGroup sgx = storeManager.getStoreList(ci.getChannelAttributesId());
        switch(ci.getCommand())
        {
            // The latch starts at one; the wrapper gets the calling thread, the request, the
            // manager and the latch, which tie this call to the reply read later in
            // processEventInbound.
            case nChannelIterate.sNext: //Synchronous method
            {
                SynchronousEventConsumerManager secm = sgx.getSynchronousEventConsumerManager();
                CountDownLatch cdl = new CountDownLatch(1);
                return new SynchronousConsumerOutgoingEventMultiplexWrapper(Thread.currentThread(), ci, secm.requestIterateEvent(ci, cdl), secm, cdl);
            }
            case nChannelIterate.sClose:
            {
                SynchronousEventConsumerManager secm = sgx.getSynchronousEventConsumerManager();
                nChannelIteratorWrapper[] iter = secm.getChannelIterators();
                // Each connection slot that holds an iterator is closed and then cleared, so a
                // later open starts from empty slots; empty slots are skipped.
                for (int i=0; i <eventProcessor.getCountOfConnections(); i++)
                {
                    if (iter[i] == null)
                        continue;
                    
                    iter[i].close();
                    secm.setChannelIterator(null, i);
                }
                break;
            }
            case nChannelIterate.sFirst:
            case nChannelIterate.sLast:
            case nChannelIterate.sPrev:
            {
                // Only forward iteration is handled; these three commands fail at once with no
                // connection touched.
                throw new UnsupportedOperationException();
            }
            case nChannelIterate.sOpen: //From a group kick off consumers
            {
                SynchronousEventConsumerManager secm = sgx.getSynchronousEventConsumerManager();
                DurableGroup dg = sgx.getDurableManager().getDurableGroup(ci.getNameId());
                // Default: ack is needed whenever auto-ack is off. A durable group overrides this
                // from the settings of connection 0's hidden durable. Example: auto-ack on with a
                // shared, non-queued durable gives true; auto-ack on with a queued durable gives
                // false.
                boolean needsack = ci.isAutoAck() == false;
                if (dg != null)
                {
                    //We only need to ack a synchronous if its being ack iterated
                    nDurable hiddenSample = dg.getHiddenDurableList()[0];
                    needsack = (ci.isAutoAck() == false ||
                            (ci.isAutoAck() == true && 
                                    (hiddenSample.isShared() || hiddenSample.isSerial()) && 
                                    !hiddenSample.isQueued())); 
                }
                // Connections with no hidden channel are skipped and their iterator slot is left
                // as it was; each other slot gets a new wrapper on that connection's channel and
                // durable, or a null durable when there is no group.
                for (int i=0; i <eventProcessor.getCountOfConnections(); i++)
                {
                    nChannel hiddenChannel = (nChannel)sgx.getHiddenStoreList()[i];
                    if (hiddenChannel == null)
                        continue;
                    
                    nDurable hiddenDurable = (dg == null ? null : dg.getHiddenDurableList()[i]);
                    secm.setChannelIterator(new nChannelIteratorWrapper(storeManager, hiddenChannel, -1L, ci.getSelector(), hiddenDurable, ci.isAutoAck(), ci.getMaxUnackedEvents(), needsack), i);
                }
                break;
            }
            case nChannelIterate.sAck: //Equal and lesser to event
            {
                // The group returns one grouping per connection for every event up to and
                // including the given id, and releases them; null means nothing was waiting, so no
                // connection is acked.
                StoreGroup.EventGrouping[] eventGroup = sgx.getAndReleaseEventEqualAndLesser(ci.getEID());
                if (eventGroup == null)
                {
                    break;
                }
                nChannelIteratorWrapper[] civ = sgx.getSynchronousEventConsumerManager().getChannelIterators();
                // Each connection acks its own hidden event id; a failure is printed and the loop
                // goes on, so one bad connection does not stop the acks on the others.
                for (int i=0; i <eventProcessor.getCountOfConnections(); i++)
                {
                    try 
                    {
                        if (eventGroup[i] != null)
                            civ[i].ack(eventGroup[i].getHiddenEventIdentifier());
                    } catch (nSecurityException | nChannelNotFoundException | nSessionNotConnectedException
                            | nRequestTimedOutException | nSessionPausedException | nUnexpectedResponseException
                            | nRealmNotFoundException | nSelectorParserException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 8: //Equal and lesser to event
            {
                long[] list = ci.getAckEvents();
                //Highest event id is last after sorting
                Arrays.sort(list);
                
                // Only the highest id in the list is used, because the group releases everything
                // equal to or below it in one call.
                StoreGroup.EventGrouping[] eventList = sgx.getAndReleaseEventEqualAndLesser(list[list.length-1]);
                if (eventList == null)
                {
                    break;
                }
                nChannelIteratorWrapper[] iter = sgx.getSynchronousEventConsumerManager().getChannelIterators();
                // As with ack, each connection rolls back its own hidden event id, and failures
                // are printed without stopping the loop.
                for (int i=0; i <eventProcessor.getCountOfConnections(); i++)
                {
                    try 
                    {
                        if (eventList[i] != null)
                            iter[i].rollback(eventList[i].getHiddenEventIdentifier());
                    } catch (nSecurityException | nChannelNotFoundException | nSessionNotConnectedException
                            | nRequestTimedOutException | nSessionPausedException | nUnexpectedResponseException
                            | nRealmNotFoundException | nSelectorParserException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nChannelIterate)original);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiInboundEventWrapper)
    {
        nChannelIterate ci = (nChannelIterate)multiInboundEventWrapper.getOriginalEvent();
        // Only next has a reply to merge; every other command hands back the original request as
        // its result.
        if (ci.getCommand() == nChannelIterate.sNext)
        { 
            StoreGroup sgx = storeManager.getStoreList(ci.getChannelAttributesId());
            SynchronousEventConsumerManager secm = sgx.getSynchronousEventConsumerManager();
            nEvent inboundEvent = secm.getInboundEvent();
            // A reply of any other event type, such as an error, is returned as is in place of the
            // request.
            if (inboundEvent != null && inboundEvent.getId() != nEventFactory.CHANNEL_ITERATE)
            {    
                return inboundEvent;
            }
            else
            {
                // A null reply leaves the request without event data; an iterate reply has its
                // single event and event list copied in.
                if (inboundEvent != null)
                {
                    nChannelIterate ciIn = (nChannelIterate)inboundEvent;
                    ci.setEvent(ciIn.getEvent());
                    ci.setEvents(ciIn.getEvents());
                }
                return ci;
            }
        }
        else
        { 
            return ci;
        }
    }   
}

/*
 * Delivers one published event to the iterate requests queued on a channel, checking each queued
 * delivery in turn. write walks the channel's delivery queue by index and tests each request's
 * filter against the event. It then applies the optional users filter and, for named deliveries,
 * skips events the subscriber has already acknowledged. A delivery sent over a connection that is
 * still alive is removed from the queue, so the index stays put and the next entry moves into it.
 * Every other outcome advances the index, and the return value counts the sends made.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;

/**
 * <p>
 * Title: nNamedSubChannelFanout
 * </p>
 * <p>
 * Description: Fanout implementation used with named subscribers
 * </p>
 * @see nFanoutEngine
 */
public final class nNamedSubChannelFanout extends nFanoutEngine
{

    /**
     * Create a new nNamedSubChannelFanout for the specified channel
     * 
     * @param aChannel
     *            the channel to create the fanout for
     */
    public nNamedSubChannelFanout(cChannelList aChannel)
    {
        // The channel goes to the base engine, and write reads its delivery queue through the
        // inherited myChannel.
        super(aChannel);
    }

    /**
     * {@inheritDoc}
     */
    public int write(nPublished anEvent, nFilterEvent usersFilter, boolean needsLock)
    {
        // Incremented for every delivery that sendEvent was called for, including those whose
        // connection was found dead afterwards.
        int sent = 0;
        if (myChannel.getQueueRequestsSize() > 0)
        {
            int i = 0;
            // The size is read again on each pass because delQueueDelivery shrinks the queue. For
            // example, with three entries where the first two are sent live, i stays 0 while the
            // size drops 3, 2, 1, and the third entry is then checked at index 0.
            while (i < myChannel.getQueueRequestsSize())
            {
                try
                {
                    nConnectionDelivery deliveryObj = myChannel.getQueueDelivery(i);
                    // Each queued request is cast to nChannelIterate; a failed cast falls into the
                    // catch below, which skips the entry.
                    nChannelIterate cit = (nChannelIterate) deliveryObj.getRequest();
                    boolean display = false;
                    // A request without a filter accepts every event.
                    if (cit.getFilter() == null)
                    {
                        display = true;
                    }
                    else
                    {
                        // message type 6 is a protobuf event
                        if (anEvent.getHeader()!=null && 
                                anEvent.getHeader().getMessageType() == 6 &&
                                cProtobufConfig.enabled)
                        {
                            // The dictionary is allocated only for the equals test and released
                            // right after it. The same three conditions guard both calls, so
                            // allocation and release pair up.
                            ProtobufCacheLookup.getCache(anEvent.getChannelAttributesId()).
                                allocateProtobufDict(anEvent);
                        }
                        
                        // The request's filter decides the match through its equals method against
                        // the event.
                        display = cit.getFilter().equals(anEvent);
                        if (anEvent.getHeader()!=null && 
                                anEvent.getHeader().getMessageType() == 6 &&
                                cProtobufConfig.enabled)
                        {
                            ProtobufCacheLookup.getCache(anEvent.getChannelAttributesId()).
                                deallocateProtobufDict(anEvent);
                        }
                    }

                    if (display)
                    {
                        // A null users filter places no per-connection restriction.
                        if (usersFilter == null || usersFilter.canSend(cit.getConnection()))
                        {
                            // The event is attached to the request, and sendEvent delivers it
                            // through that request.
                            cit.setEvent(anEvent);
                            fBaseConnection conn = cit.getConnection();
                            nNamedSubscriber ns = null;
                            
                            // Only an nNamedDelivery can carry a named subscriber; any other
                            // delivery keeps ns null and takes the unnamed send branch.
                            if (deliveryObj instanceof nNamedDelivery)
                            {
                                ns = ((nNamedDelivery)deliveryObj).getNamedObject();
                                if (ns != null)
                                {
                                    // Events at or below the last acknowledged EID are skipped.
                                    // With lastAck 10, EIDs 9 and 10 are not sent and EID 11 is.
                                    if (anEvent.getEID() <= ns.getLastAck())
                                    {
                                        //event has been acked
                                        if (cConstants.debug)
                                        {
                                            fLogger.println("Not sending event "+anEvent.getEID()
                                                    +" on "+myChannel.getName());
                                        }
                                        display = false;
                                    }
                                }
                                else
                                {
                                    // With no named object, the event's EID is recorded as this
                                    // connection and session's iterator position, and the event is
                                    // still sent.
                                    myChannel.setChannelIteratorEid(conn, cit.getSessionId(), anEvent.getEID());
                                }
                            }
                            
                            if (display)
                            {
                                if (ns != null)
                                {
                                    // The subscriber's current EID is set before the send, so it
                                    // already reflects the event in flight.
                                    ns.setCurrentEID(anEvent.getEID());
                                    sendEvent(conn, cit);
                                    // The delivery is only removed if the connection is still
                                    // alive after the send. Otherwise it stays queued and the
                                    // loop moves past it.
                                    if (conn.isAlive())
                                    {
                                        if (cConstants.debug)
                                        {
                                            fLogger.println("Sent ("+display+") on "+myChannel.getName() +" setting eid to "+anEvent.getEID()+" last ack "+ns.getLastAck() );
                                        }
                                        // now remove deliveryObj.
                                        myChannel.delQueueDelivery(deliveryObj);
                                    }
                                    else
                                    {
                                        if(cConstants.debug)
                                        {
                                            fLogger.println("Sent ("+display+") but connection not alive eid is "+anEvent.getEID()+" last ack "+ns.getLastAck() );
                                        }
                                        // The entry stays queued, so the index must move on, or
                                        // the loop would keep revisiting the same dead delivery.
                                        i++;
                                    }
                                }
                                else
                                {
                                    sendEvent(conn, cit);
                                    if (conn.isAlive())
                                    {
                                        // now remove deliveryObj.
                                        myChannel.delQueueDelivery(deliveryObj);
                                        if (cConstants.debug)
                                        {
                                            fLogger.println("Sent ("+display+") but no named object !!!"+anEvent.getEID());
                                        }
                                    }
                                    else
                                    {
                                        if(cConstants.debug)
                                        {
                                            fLogger.println("Sent ("+display+") but connection not alive eid is "+anEvent.getEID() );
                                        }
                                        // As above, the unremoved entry must be stepped over to
                                        // keep the loop moving.
                                        i++;
                                    }
                                }
                                // Counted whether or not the connection survived the send.
                                sent++;
                            }
                            else
                            {
                                if (cConstants.debug)
                                {
                                    fLogger.println("Not Sent ("+display+") on "+myChannel.getName() +"setting eid to "+anEvent.getEID()+" last ack "+ns.getLastAck());
                                }
                                // An already-acknowledged event leaves the delivery queued so that
                                // it can take a later event.
                                i++;
                            }
                        }
                        else
                        {
                            // Filtered out by the users filter
                            i++;
                        }
                    }
                    else
                    {
                        // Does not match selector
                        i++;
                    }
                }
                catch (Exception e)
                {
                    if(cConstants.debug)
                    {
                        fLogger.println("Exception in write : "+e.getMessage()+" "+e.getClass().getName());
                    }
                    // Any failure leaves this delivery queued and moves to the next one; the
                    // failure is logged only in debug mode.
                    i++;
                }

            }
        }
        return sent;
    }
}

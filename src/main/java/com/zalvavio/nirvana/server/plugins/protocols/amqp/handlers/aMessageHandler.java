/*
 * Turns Proton delivery events into Nirvana events and queues them on the engine. onDelivery takes
 * one of three routes. Deliveries on a link whose remote target is a transaction Coordinator with
 * the Transactional capability go to handleTransactionalControlLinkDelivery, which answers Declare
 * and Discharge commands. Deliveries on sender links are subscriber dispositions, and they become
 * nAckEvents or are recorded for a later discharge. Deliveries on receiver links are published
 * messages, and they are converted and enqueued either directly or inside a transactional publish
 * request. The aSessionContext on the Proton session is filled during transactional deliveries and
 * is read and cleared when the transaction is discharged.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPConfig;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aNamedAckCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aTxDischargeCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aTxPublishRequestCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aUserPubCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.context.aSenderTransactionalInfo;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.context.aSessionContext;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation.aTransformation;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.TerminusDurability;
import org.apache.qpid.proton.amqp.transaction.Coordinator;
import org.apache.qpid.proton.amqp.transaction.Declare;
import org.apache.qpid.proton.amqp.transaction.Declared;
import org.apache.qpid.proton.amqp.transaction.Discharge;
import org.apache.qpid.proton.amqp.transaction.TransactionalState;
import org.apache.qpid.proton.amqp.transport.DeliveryState;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.Target;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;

/**
 * Handles incoming events that we need to convert into nirvana events to publish
 */
public class aMessageHandler extends aBaseHandler
{
    /**
     * Constructor
     *
     * @param engine ProtonEngine that this handler belongs to
     */
    public aMessageHandler(ProtonEngine engine)
    {
        super(engine);
    }

    /**
     * Runs for every delivery event, whether it is a disposition on an outgoing link or a transfer
     * on an incoming one; the finally block runs even when tag parsing or a cast throws.
     */
    @Override
    public void onDelivery(Event e)
    {
        
        try
        {
            Delivery d = e.getDelivery();
            if (d != null)
            {
                Link l = d.getLink();
                if (l != null)
                {
                    Target tbase = l.getRemoteTarget();
                    // Only a coordinator target is checked here; an ordinary target skips straight
                    // to the sender and receiver handling below.
                    if (tbase instanceof Coordinator)
                    {
                        Coordinator c = (Coordinator)tbase;

                        Symbol[] capabilities = c.getCapabilities();
                        if (capabilities != null && capabilities.length > 0)
                        {
                            for (Symbol s: capabilities)
                            {
                                // A Coordinator without the Transactional symbol does not return
                                // here, so its delivery falls through to the sender and receiver
                                // handling after the debug log.
                                if (Transactional.compareTo(s) == 0)
                                {
                                    //We are transactional
                                    //Handle this like a message based command link
                                    handleTransactionalControlLinkDelivery(d);
                                    return;
                                }
                            }
                        }
                        if (aConstants.sDebug)
                        {
                            aConstants.log("[" +myEngine.getSessionIDHex()+"] Received link open with TX Coordinator target but without capabilities set");
                        }
                    }
                }

                // On a Sender link the delivery is one the server sent, so this event carries the
                // subscriber's disposition for it rather than new message data.
                if (l instanceof Sender)
                {
                   /*
                    DISPOSITION FRAME Received
                    This happens on the subscription channel so we need to send an ACK
                   */

                    if (aConstants.sDebug)
                    {
                        if (d.getLocalState() == null && d.getRemoteState() == null )
                        {
                            aConstants.log("[" +myEngine.getSessionIDHex()+"] Subscriber disposition frame received but both local and remote delivery state is NULL");
                        }
                        else
                        {
                            if (d.getLocalState() == null)
                            {
                                aConstants.log("[" +myEngine.getSessionIDHex()+"] Subscriber disposition frame received but delivery Local state is NULL");
                            }
                            else if (d.getRemoteState() == null)
                            {
                                aConstants.log("[" +myEngine.getSessionIDHex()+"] Subscriber disposition frame received but delivery Remote state is NULL");
                            }
                        }
                    }

                    // When the peer sent no state, the delivery is settled with the source's
                    // default outcome and advanced at once, so none of the acknowledgement logic
                    // below runs.
                    if (d.getLocalState() == null && d.getRemoteState() == null )
                    {
                        DeliveryState defaultOutcome = (DeliveryState) ((Source)l.getSource()).getDefaultOutcome();
                        d.disposition(defaultOutcome);
                        d.settle();
                        d.getLink().advance();
                        if (aConstants.sDebug)
                        {
                            aConstants.log("[" +myEngine.getSessionIDHex()+"] Responding to disposition frame using source's default outcome as no state was sent.");
                        }

                        return;
                    }

                    // Only an Accepted remote state produces an acknowledgement. Other
                    // non-transactional outcomes such as Rejected or Released match no branch here
                    // and leave the delivery untouched.
                    if (Accepted.getInstance().equals(d.getRemoteState()))
                    {
                        //if already settled dont
                        if (d.isSettled())
                        {
                            if (aConstants.sDebug)
                            {
                                aConstants.log("["+ myEngine.getSessionIDHex()+"] Delivery already settled");
                            }
                        }
                        else if (myEngine.getReceiverSettlementMode() == ReceiverSettleMode.FIRST)
                        {
                            TerminusDurability durability = ((Source)l.getSource()).getDurable();

                            // The durability value is mapped back to its enum constant. For a
                            // non-durable source the delivery is accepted and settled locally with
                            // no event sent to the server.
                            if (TerminusDurability.get(durability.getValue()) == TerminusDurability.NONE)
                            {
                                d.disposition(Accepted.getInstance());
                                d.settle();
                            }
                            else
                            {
                                // Delivery tags on subscription links are read as
                                // "channelId:eventId". For example, the tag "42:1007" acknowledges
                                // event 1007 on the channel whose unique id is 42. Any part that
                                // is not numeric makes parseLong throw.
                                String[] chidandeid = new String(d.getTag()).split(":");

                                cChannelList chan = ProtocolHelper.getcChannelList(Long.parseLong(chidandeid[0]));
                                if (chan == null)
                                {
                                    if (aConstants.sDebug)
                                    {
                                        aConstants.log("["+ myEngine.getSessionIDHex()+"] ### Channel with unique id " + chidandeid[0]+ " not found while trying to ACK an event! Closing link with internal-error");
                                    }
                                    closeLinkChannelNotFound(l, chidandeid[0]);
                                    return;
                                }

                                nEvent toPublish = null;
                                // The link name is used to find the named durable subscription on
                                // the channel. When none matches, -1 is passed as the named object
                                // id.
                                nDurableImpl namedImpl = chan.getDurableManager().find(l.getName());
                                if (namedImpl != null)
                                {
                                    toPublish = new nAckEvent(chan.getAttributes(), Long.parseLong(chidandeid[1]), namedImpl.getUniqueId(), null, true, true);
                                }
                                else
                                {
                                    toPublish = new nAckEvent(chan.getAttributes(), Long.parseLong(chidandeid[1]), -1, null, true, true);
                                }
                                // The delivery is not settled here. It is handed to
                                // aNamedAckCallback together with the engine once the ack event is
                                // queued.
                                toPublish.setCallback(new aNamedAckCallback(d, myEngine));
                                myEngine.enqueueInBoundEvent(toPublish);
                            }
                        }
                        else if (myEngine.getReceiverSettlementMode() == ReceiverSettleMode.SECOND)
                        {
                            // This branch is the same as the FIRST branch above; durable
                            // acknowledgements take the same tag-parsing and ack path in both
                            // modes.
                            TerminusDurability durability = ((Source)l.getSource()).getDurable();
                            if (TerminusDurability.get(durability.getValue()) == TerminusDurability.NONE)
                            {
                                d.disposition(Accepted.getInstance());
                                d.settle();
                            }
                            else
                            {
                                String[] chidandeid = new String(d.getTag()).split(":");
                                cChannelList chan = ProtocolHelper.getcChannelList(Long.parseLong(chidandeid[0]));
                                if (chan == null)
                                {
                                    if (aConstants.sDebug)
                                    {
                                        aConstants.log("Channel could not be found: " + chidandeid[0] + "");
                                    }
                                    closeLinkChannelNotFound(l, chidandeid[0]);
                                    return;
                                }


                                nDurableNameManager namedManager = chan.getDurableManager();
                                if (namedManager == null)
                                {
                                    if (aConstants.sDebug)
                                    {
                                        aConstants.log("Channel " + chidandeid[0] + " does not have a namedManager");
                                    }
                                }

                                nDurableImpl namedImpl = namedManager.find(l.getName());
                                nEvent toPublish = null;
                                if (namedImpl != null)
                                {
                                    toPublish = new nAckEvent(chan.getAttributes(), Long.parseLong(chidandeid[1]), namedImpl.getUniqueId(), null, true, true);
                                }
                                else
                                {
                                    toPublish = new nAckEvent(chan.getAttributes(), Long.parseLong(chidandeid[1]), -1, null, true, true);
                                }

                                toPublish.setCallback(new aNamedAckCallback(d, myEngine));
                                myEngine.enqueueInBoundEvent(toPublish);
                            }
                        }
                    }
                    else if (d.getRemoteState() instanceof TransactionalState)
                    {
                        // A transactional disposition is not acknowledged now. The event id is
                        // stored per link name in the session context, and
                        // handleTransactionalControlLinkDelivery turns it into acks or queue
                        // status when the transaction is discharged.
                        aSessionContext sessionContext = (aSessionContext)d.getLink().getSession().getContext();
                        String[] chidandeid = new String(d.getTag()).split(":");
                        long chid = Long.parseLong(chidandeid[0]);
                        long eid = Long.parseLong(chidandeid[1]);


                        cChannelList chan = ProtocolHelper.getcChannelList(Long.parseLong(chidandeid[0]));
                        if (chan == null)
                        {
                            if (aConstants.sDebug)
                            {
                                aConstants.log("Channel could not be found: " + chidandeid[0] + "");
                            }
                            closeLinkChannelNotFound(l, chidandeid[0]);
                            return;
                        }
                        nDurableNameManager namedManager = chan.getDurableManager();
                        if (namedManager == null)
                        {
                            if (aConstants.sDebug)
                            {
                                aConstants.log("Channel " + chidandeid[0] + " does not have a namedManager");
                            }
                        }
                        // The lookup is skipped when the channel has no durable manager, and the
                        // named id then falls back to -1 at the insert below.
                        nDurableImpl namedImpl = (namedManager == null) ? null : namedManager.find(l.getName());
                        if (!sessionContext.containSender(l.getName()))
                        {
                            // The first transactional disposition on a link creates the record
                            // from this delivery's channel id, event id and named id. Later
                            // dispositions on the same link update that record.
                            aSenderTransactionalInfo info = new aSenderTransactionalInfo(chid, eid, (namedImpl == null)? -1:namedImpl.getUniqueId());
                            sessionContext.putSender(l.getName(), info);
                        }
                        else
                        {
                            aSenderTransactionalInfo info = sessionContext.getSender(l.getName());

                            // Queue channels track every event id, other channels only the highest one
                            if (chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
                            {
                                info.addEID(eid);

                            }
                            else
                            {
                                // For non-queue channels only the highest event id is kept. For
                                // example, dispositions for events 5, 9 and 7 leave max EID at 9,
                                // and the commit then sends one ack for 9.
                                if (info.getMaxEID() < eid)
                                {
                                    info.setMaxEID(eid);
                                }
                            }
                        }
                    }
                }
                else
                {
                    //Event can be written with multiple partial messages
                    if (!d.isPartial())
                    {
                        //1 or multiple complete
                        nPublished p = myEngine.getTransformation().convert(e);
                        // A null conversion result is rejected with precondition-failed and
                        // settled. The link stays open.
                        if (p == null)
                        {
                            Rejected r =  new Rejected();
                            ErrorCondition error = new ErrorCondition(Symbol.getSymbol("amqp:precondition-failed"), "We should never receive NULL after calling " + myEngine.getTransformation().getClass() + " convert(Event)");
                            r.setError(error);
                            d.disposition(r);
                            d.settle();
                        }
                        else if (!aConstants.canPublish(p, myEngine.getSubject()))
                        {
                            Rejected r = new Rejected();
                            ErrorCondition error = new ErrorCondition(Symbol.getSymbol("amqp:unauthorized-access"), "No publish access to target");
                            r.setError(error);
                            d.disposition(r);
                            d.settle();
                            aLinkControl.closeLink(e.getLink(), error);
                        }
                        else if (d.getRemoteState() instanceof TransactionalState)
                        {
                            aSessionContext sessionContext = (aSessionContext)d.getLink().getSession().getContext();
                            long produderId = 0;
                            // Producer ids are kept per channel attributes id for the whole
                            // transaction. For example, two messages to the same channel in one
                            // transaction share the id generated for the first one, and at
                            // discharge each stored pair becomes one commit or abort.
                            if (sessionContext.containsProducer(p.getChannelAttributesId()))
                            {
                                produderId = sessionContext.getProducer(p.getChannelAttributesId()).longValue();
                            }
                            else
                            {
                                produderId = myEngine.generateTransactionID();
                                sessionContext.putProducer(p.getChannelAttributesId(), produderId);
                            }
                            // The single converted message is wrapped in a Vector because
                            // nTXPublishRequest takes a list of events, and it is given the
                            // transaction TTL from AMQPConfig.
                            Vector events = new Vector();
                            events.add(p);
                            nTXPublishRequest txPublicationRequest = new nTXPublishRequest(p.getChannelAttributesId(), produderId, events, AMQPConfig.getTXTTL());
                            txPublicationRequest.setCallback(new aTxPublishRequestCallback(d, myEngine));
                            myEngine.enqueueInBoundEvent(txPublicationRequest);
                        }
                        else
                        {
                            // Non-transactional publishes are enqueued directly. The delivery is
                            // left unsettled here and handed to aUserPubCallback.
                            p.setCallback(new aUserPubCallback(d, myEngine));
                            myEngine.enqueueInBoundEvent(p);
                        }
                    }
                    else
                    {
                        // Only complete deliveries are converted. A partial transfer is rejected
                        // with not-implemented and settled as soon as its first frame arrives.
                        Rejected r =  new Rejected();
                        r.setError(new ErrorCondition(Symbol.getSymbol("amqp:not-implemented"), "Multi frame partial transfers not supported yet on the server"));
                        d.disposition(r);
                        d.settle();
                    }
                }
            }
            if (aConstants.sDebug)
            {
                aConstants.log("["+ myEngine.getSessionIDHex()+"] On Delivery "+e.toString());
            }
        }
        finally
        {

            // A Delivery that is still the link's current one after the handling above is advanced
            // here, so the next incoming transfer becomes current.
            if (e != null )
            {
                if (e.getLink() != null)
                {
                    // A delivery settled above has already moved the link on.
                    if (e.getLink().current() == e.getDelivery())
                    {
                        e.getLink().advance();
                    }
                }
                else
                {
                    if (aConstants.sDebug)
                    {
                        aConstants.log("### Warning delivery callback with event that has a null link has been called");
                    }
                }
            }
            else
            {
                if (aConstants.sDebug)
                {
                    aConstants.log("["+ myEngine.getSessionIDHex()+ "]  On Delivery called with NULL Event!");
                }
            }
        }


    }

    /**
     * Closes the link with internal-error because the channel named in a delivery tag is gone.
     */
    private static void closeLinkChannelNotFound(Link l, String channelId)
    {
        // aLinkControl.closeLink clears the source of a sender link, or the target otherwise, sets
        // this condition and then closes and frees the link if its local side is not already
        // closed.
        aLinkControl.closeLink(l, new ErrorCondition(Symbol.getSymbol("amqp:internal-error"), "Channel with unique id " + channelId + " not found while trying to ACK an event! Closing link with internal-error"));
    }

    /**
     * Handles one command sent on the coordinator link. The message body is cast to AmqpValue, and
     * only Declare and Discharge payloads get a disposition here.
     */
    private void handleTransactionalControlLinkDelivery(Delivery d)
    {
        AmqpValue body = (AmqpValue) aTransformation.convertDeliveryToMessage(d).getBody();
        Object amqpPayload = body.getValue();
        Receiver receiver = (Receiver)d.getLink();

        if (amqpPayload instanceof Declare)
        {
            //Declaration of a transaction
            aSessionContext sessionContext = (aSessionContext)receiver.getSession().getContext();
            // The session's transaction id is written as eight big-endian bytes and returned as
            // the txn-id. For example, id 5 becomes seven zero bytes followed by 05.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(sessionContext.getTransactionId());
            // Marking the session transactional happens before the Declared outcome is sent, so
            // later transfers from the client run while the flag is already set.
            sessionContext.setTransactional(true);

            Declared d1 = new Declared();
            Binary b = new Binary(buffer.array());
            d1.setTxnId(b);
            d.disposition(d1);
            d.settle();
        }
        else if(amqpPayload instanceof Discharge)
        {
            Discharge discharge = (Discharge)amqpPayload;

            aSessionContext sessionContext = (aSessionContext)receiver.getSession().getContext();
            // The discharge is answered once the realm has answered each commit and acknowledgement
            aTxDischargeCallback commitCallback = new aTxDischargeCallback(d, myEngine);

            for(Map.Entry<Long, Long> producer : sessionContext.producerEntrySet())
            {
                long channelId = producer.getKey().longValue();
                long transactionId= producer.getValue().longValue();

                nEvent event = null;
                // A fail flag that is null or false counts as a commit. Only an explicit true
                // aborts.
                if (!Boolean.TRUE.equals(discharge.getFail()))
                {
                    event = new nTXCommit(channelId, transactionId, -1, -1);
                    // Each commit registers one expected reply on the shared callback. Aborts each
                    // get their own aTxDischargeCallback and are not counted on the shared one.
                    commitCallback.expect();
                    event.setCallback(commitCallback);
                }
                else
                {
                    event = new nTXAbort(channelId, transactionId, -1);
                    event.setCallback(new aTxDischargeCallback(d, myEngine));
                }
                myEngine.enqueueInBoundEvent(event);
            }
            //Clear producer
            sessionContext.clearProducer();


            // Acknowledgements recorded during the transaction are resolved per link. Records
            // whose channel can no longer be found are skipped.
            for(Map.Entry<String, aSenderTransactionalInfo> info : sessionContext.senderEntrySet())
            {
                aSenderTransactionalInfo txInfo = info.getValue();
                cChannelList chan = ProtocolHelper.getcChannelList(txInfo.getChannelId());
                if (chan != null)
                {
                    if (chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                    {
                        // On a normal channel a commit sends one ack up to the highest recorded
                        // event id for the named object. An aborted transaction sends nothing for
                        // these channels.
                        if (!Boolean.TRUE.equals(discharge.getFail()))
                        {

                            nAckEvent ackEvent = new nAckEvent(chan.getAttributes(), txInfo.getMaxEID(), txInfo.getNamedObjectId(), null, true, true);
                            commitCallback.expect();
                            ackEvent.setCallback(commitCallback);
                            myEngine.enqueueInBoundEvent(ackEvent);
                        }
                    }
                    else if (chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
                    {
                        nQueueTransactionStatus status = null;
                        // Queue channels always receive a status event: on abort it uses -1 and
                        // false, and on commit it uses the sorted list of every recorded event id
                        // and true. These events carry no callback, so nothing is expected for
                        // them.
                        if (Boolean.TRUE.equals(discharge.getFail()))
                        {
                            status = new nQueueTransactionStatus(txInfo.getChannelId(), -1,  false);
                        }
                        else
                        {
                            status = new nQueueTransactionStatus(txInfo.getChannelId(), txInfo.getSortedEIDs(),  true, true);
                        }
                        myEngine.enqueueInBoundEvent(status);
                    }
                }
            }


            // answer() is called after both loops have made every expect() call on the shared
            // callback.
            commitCallback.answer();
            sessionContext.clearProducer();
            // Both maps are emptied, so the next transaction on this session starts with no
            // producers and no recorded dispositions.
            sessionContext.clearSender();
        }
    }
}

/*
 * Writes events from the server back to the AMQP peer, one per processEventQueue call. It first
 * completes any pending synchronous request by firing the original event's callback with the
 * response. Then it switches on the event id. Published events, alone or in a queue pop batch, go
 * out through the channel's proton Sender, and the last event id sent is recorded in the engine's
 * EventIDMapping. A server handshake stores the session id. Security, disconnect and heartbeat
 * events are only logged in debug mode.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import org.apache.qpid.proton.engine.Sender;

/**
 * ESF events written to a channel
 */
public class UMEventWrite extends QueueProcessor{
    
    private final ProtonEngine engine;

    public UMEventWrite(ProtonEngine engine) {
        this.engine = engine;
    }

    /**
     * Looks up the Sender registered for the event's channel attributes id. Without one, the event
     * is dropped and only logged in debug mode.
     */
    private void doWritenPublished(nPublished published){
        Sender sender = engine.getSenderMapping().get(published.getChannelAttributesId());
        if (sender != null) {
            // When credit is down to one or less, the channel is marked paused before this send.
            // It is marked only once per channel, and the event is still sent.
            if (sender.getCredit() <= 1){
                if (!engine.getPausedMapping().isPaused(published.getChannelAttributesId())){
                    cChannelList list = tlr.getInstance().get_nChannel(published.getChannelAttributesId());
                    engine.getPausedMapping().setPaused(list);
                }
            }
            // Converts the event to the AMQP message bytes, which become the payload of a new
            // delivery.
            byte[] bts = engine.getTransformation().convert(published);
            // Delivery tag is "<channelAttributesId>:<eventId>"
            sender.delivery(fStringByteConverter.convert(published.getChannelAttributesId()+":"+published.getEID()));
            sender.send(bts, 0, bts.length);
            
            // Recorded per channel before advance, so EventIDMapping holds the newest event id
            // handed to the sender.
            engine.getEidMapping().setLastEventSent(published.getChannelAttributesId(), published.getEID());
            // Advancing closes the current delivery so the next send starts a new one.
            sender.advance();
        } else {
            if (aConstants.sDebug) aConstants.log("[" + engine.getSessionIDHex() + "] ### NOT WRITING EVENT AS SENDER IS NULL");
        }
        
    }
    /**
     * @return the eventCount
     */
    @Override
    public long getEventCount() {
        return eventCount.get();
    }

    @Override
    public boolean processEventQueue() {
        nEvent event = poll();
        if (event != null){
            eventCount.incrementAndGet();
            // Deal with the synch request first
            if (event instanceof nSynchronous) {
                // Takes back the pending request that UMEventRead registered under this request
                // id, so the reply is matched to its request.
                nEvent pending = (nEvent) engine.completeRequest(((nSynchronous) event).getRequestId());
                if (pending != null) {
                    if (pending.getCallback() != null) {
                        pending.getCallback().response(pending, event);
                        // Clearing the callback stops the same response from being delivered
                        // twice.
                        pending.setCallback(null);
                    }
                } else if (aConstants.sDebug) {
                    aConstants.log("[" + engine.getSessionIDHex() + "] Write::Received response to a request we do not have " + event.getClass().toString());
                }
            }
            switch (event.getId()) {
                // PUBLISHED falls through to PUBLISHED_JOIN, so both are written the same way.
                case nEventFactory.PUBLISHED:
                    // Drop through
                case nEventFactory.PUBLISHED_JOIN: {
                    // Deal with an event from the queue here
                    nPublished fepublished = (nPublished) event;
                    doWritenPublished(fepublished);
                    break;
                }
                // A pop result can carry a single event, an array, or both; the single event is
                // written first, then each array entry in order.
                case nEventFactory.QUEUE_POP:
                    nPopQueue fepopQueue = (nPopQueue) event;
                    nPublished fepublished = fepopQueue.getEvent();
                    if (fepublished != null){
                        doWritenPublished(fepublished);
                    }
                    nPublished[] fepublishedArray = fepopQueue.getEvents();
                    if ((fepublishedArray != null) && (fepublishedArray.length > 0)){
                        for (nPublished  published : fepublishedArray){
                            doWritenPublished(published);
                        }
                    }
                    break;
                case nEventFactory.SECURITY_EXCEPTION:
                    if (aConstants.sDebug) aConstants.log("[" + engine.getSessionIDHex() + "] Received nSecurity response: " + event.toString());
                    break;
                case nEventFactory.SERVER_DISCONNECT:
                    if (aConstants.sDebug) aConstants.log("[" + engine.getSessionIDHex() + "] Received ServerDisconnect: " + event.toString() + " Closing factory..");
                    break;
                case nEventFactory.HEARTBEAT:
                    if (aConstants.sDebug) aConstants.log("[" + engine.getSessionIDHex() + "] Write::Received HeartBeat:::");
                    break; 
                // The session id stored here is later shown in the debug logs as the session hex.
                case nEventFactory.SERVER_HANDSHAKE:
                    // Store the sessionId
                    nServerHandshake fehandshake = (nServerHandshake) event;
                    engine.setSessionID(fehandshake.getSessionId());
                    break;
                default:
                    if (aConstants.sDebug) aConstants.log("[" + engine.getSessionIDHex() + "] Write::Received event " + event.getClass().toString() + " no op resulted");
            }
        }
        // Reports whether an event was taken, so the caller knows whether to keep draining.
        return event != null;
    }
}

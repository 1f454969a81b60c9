/*
 * Receives published join events and passes each event's EID to the acknowledgement strategy given
 * at construction, which decides when an ack is actually written.
 */
package com.zalvavio.nirvana.server.join.ack;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

public class AckHandler extends nHandler {

    private final nJoinAckStrategy ackStrategy;
    
    public AckHandler(nJoinAckStrategy ackStrategy) {
        this.ackStrategy = ackStrategy;
    }

    @Override
    public boolean handleEvent(nRequestHandler handler, nEvent event, long requestId) {
        // The cast assumes every event routed here is a published join; any other event type
        // throws ClassCastException before the strategy is touched.
        nPublishedJoin pEvent = (nPublishedJoin) event;
        ackStrategy.ack(pEvent.getEID());
        return false;
    }

    @Override
    public void registerForEvents(nEventDispatcher disp) {

    }

}

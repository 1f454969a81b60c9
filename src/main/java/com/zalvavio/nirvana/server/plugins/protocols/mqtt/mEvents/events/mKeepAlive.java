/*
 * Handles a PINGREQ request: it turns into a heartbeat event for the core and is answered with a
 * PINGRESP packet.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nHeartBeat;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

public class mKeepAlive extends mBaseRequestEvent
{
    public mKeepAlive(mEventFactory factory)
    {
        super(PINGREQ,factory);
    }
    
    @Override
    public nEvent getNirvanaEvent()
    {
        return new nHeartBeat(0, 0, 0);
    }

    @Override
    public byte[] getResponse()
    {
        // Hands off to a new mKeepAliveResponse so the ping reply bytes are built in one place.
        return new mKeepAliveResponse(myFactory).getResponse();
    }
}

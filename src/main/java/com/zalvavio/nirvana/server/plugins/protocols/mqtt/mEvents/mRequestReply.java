package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;

/**
 * Pairs a synchronous request sent to the realm with the MQTT packet that caused it, and holds the
 * realm's response once it arrives. Keyed by the request id of the synchronous event.
 */
public class mRequestReply
{
    private final nSynchronous myRequest;
    private final mBaseEvent myMQTTRequest;
    private fBaseEvent myResponse;

    public mRequestReply(nSynchronous aRequest, mBaseEvent anMQTTRequest)
    {
        myRequest = aRequest;
        myMQTTRequest = anMQTTRequest;
    }

    public long getId()
    {
        return myRequest.getRequestId();
    }

    public nEvent getRequest()
    {
        return myRequest;
    }

    public mBaseEvent getMQTTRequest()
    {
        return myMQTTRequest;
    }

    public nEvent getResponse()
    {
        return (nEvent) myResponse;
    }

    public void setResponse(fBaseEvent aResponse)
    {
        myResponse = aResponse;
    }
}

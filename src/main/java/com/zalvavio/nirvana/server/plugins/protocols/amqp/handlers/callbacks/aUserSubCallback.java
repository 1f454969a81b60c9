package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPEventFactory;

import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Sender;

/**
 * Completes the attach of a sending link once the realm has made the subscription: the link is
 * registered for the channel's events and opened. A refused subscription closes the link.
 */
public class aUserSubCallback extends aAbstractCallback
{
    private final nUserSubscribe mySubscribe;
    private final AMQPEventFactory myFactory;
    private final Sender myLink;

    public aUserSubCallback(nUserSubscribe aSubscribe, AMQPEventFactory aFactory, Sender aLink)
    {
        super(aFactory);
        mySubscribe = aSubscribe;
        myFactory = aFactory;
        myLink = aLink;
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        if (isFailure(aResponse))
        {
            debug("Subscription refused for link " + myLink.getName());
            myFactory.closeLink(myLink, getError("amqp:unauthorized-access", aResponse));
            return;
        }
        long channelId = mySubscribe.getChannelAttributesId();
        myFactory.add(channelId, myLink);
        myFactory.getSenderMapping().add(channelId, myLink);
        if (myLink.getLocalState() == EndpointState.UNINITIALIZED)
        {
            myLink.open();
        }
        myFactory.registerLink(myLink);
        myFactory.scheduleWrite();
    }
}

/*
 * Second step of attaching a durable subscriber: the realm's answer to the named-object request
 * decides whether the held subscribe request is sent. On success the link name is recorded in the
 * factory and in its named-object mapping, and the subscribe goes out with an aUserSubCallback
 * that completes the attach. On failure the link is closed and nothing is sent.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPEventFactory;

import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Sender;

/**
 * Once the realm has made the durable (named) subscriber for a sending link, records the link name
 * against the channel and sends the subscription bound to the named object.
 */
public class aNamedObjectAddCallback extends aAbstractCallback
{
    private final nUserSubscribe mySubscribe;
    private final Link myLink;
    private final AMQPEventFactory myFactory;

    public aNamedObjectAddCallback(nUserSubscribe aSubscribe, Link aLink, AMQPEventFactory aFactory)
    {
        // The factory is passed as the engine, so the base class's debug lines use the factory.
        super(aFactory);
        mySubscribe = aSubscribe;
        myLink = aLink;
        myFactory = aFactory;
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        if (isFailure(aResponse))
        {
            debug("Durable subscriber refused for link " + myLink.getName());
            myFactory.closeLink(myLink, getError("amqp:unauthorized-access", aResponse));
            return;
        }
        // When the answer carries a name id of -1, the id already set on the subscribe is kept.
        if (aResponse instanceof nManageNamedSub && ((nManageNamedSub) aResponse).getNameId() != -1)
        {
            mySubscribe.setNameId(((nManageNamedSub) aResponse).getNameId());
        }
        myFactory.addNamedObject(myLink.getName(), mySubscribe.getChannelAttributesId());
        myFactory.getNamedObjectMapping().add(myLink.getName(), mySubscribe.getChannelAttributesId());
        // The callback is set before the request is added, so the realm's answer to the subscribe
        // reaches it; the cast requires the link to be a sending link.
        mySubscribe.setCallback(new aUserSubCallback(mySubscribe, myFactory, (Sender) myLink));
        myFactory.addRequest(mySubscribe);
    }
}

/*
 * Cleans up when the realm answers the removal of a subscription. The channel is dropped from the
 * factory and from its sender mapping, its last-sent event records are cleared in both places, and
 * the link is unregistered.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPEventFactory;

import org.apache.qpid.proton.engine.Link;

/**
 * Forgets a sending link once the realm has removed its subscription.
 */
public class aUserRemoveSubCallback extends aAbstractCallback
{
    private final nRemoveSub myRemove;
    private final AMQPEventFactory myFactory;
    private final Link myLink;

    public aUserRemoveSubCallback(nRemoveSub aRemove, AMQPEventFactory aFactory, Link aLink)
    {
        super(aFactory);
        myRemove = aRemove;
        myFactory = aFactory;
        myLink = aLink;
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        // A refusal is only logged; the cleanup below still runs, so the link is forgotten
        // whatever the realm answered.
        if (isFailure(aResponse))
        {
            debug("Removal of subscription refused for link " + myLink.getName());
        }
        // The channel id comes from the remove request, not from the link.
        long channelId = myRemove.getChannelAttributesId();
        myFactory.remove(channelId);
        myFactory.getSenderMapping().remove(channelId);
        myFactory.clearLastEventSent(channelId);
        myFactory.getEidMapping().clearLastEventSent(channelId);
        myFactory.unregisterLink(myLink);
    }
}

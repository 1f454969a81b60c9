/*
 * Removes a durable subscriber's link name from the factory and from its named-object mapping when
 * the realm answers the removal.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPEventFactory;

import org.apache.qpid.proton.engine.Link;

/**
 * Forgets the link name of a durable subscriber once the realm has removed the named object.
 */
public class aNamedObjectRemoveCallback extends aAbstractCallback
{
    private final AMQPEventFactory myFactory;
    private final String myName;

    public aNamedObjectRemoveCallback(Link aLink, AMQPEventFactory aFactory)
    {
        super(aFactory);
        myFactory = aFactory;
        // Only the name is kept, read when the callback is built.
        myName = aLink.getName();
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        if (isFailure(aResponse))
        {
            debug("Removal of durable subscriber " + myName + " refused");
        }
        // The name is forgotten even when the realm refused the removal; the refusal is only
        // logged.
        myFactory.removeNamedObject(myName);
        myFactory.getNamedObjectMapping().remove(myName);
    }
}

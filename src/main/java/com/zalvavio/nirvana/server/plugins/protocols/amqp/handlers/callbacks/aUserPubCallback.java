/*
 * Settles a client's publish when the realm answers. A failure becomes a Rejected outcome carrying
 * an internal-error condition and a success becomes Accepted. In both cases the delivery is
 * settled and a write is scheduled.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.engine.Delivery;

/**
 * Settles a message the client published once the realm has taken it: accepted, or rejected with
 * the realm's error.
 */
public class aUserPubCallback extends aAbstractCallback
{
    private final Delivery myDelivery;

    public aUserPubCallback(Delivery aDelivery, ProtonEngine anEngine)
    {
        super(anEngine);
        myDelivery = aDelivery;
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        // response only forwards to execute, which is public, so the same settling can also be run
        // directly with a published event.
        execute(aRequest, aResponse);
    }

    public void execute(nEvent aPublished, nEvent aResponse)
    {
        if (isFailure(aResponse))
        {
            Rejected rejected = new Rejected();
            rejected.setError(getError("amqp:internal-error", aResponse));
            debug("Publish refused by the realm: " + rejected.getError().getDescription());
            // An outcome is sent only while the client has not settled the delivery; a pre-settled
            // publish is just settled locally.
            if (!myDelivery.remotelySettled())
            {
                myDelivery.disposition(rejected);
            }
        }
        else if (!myDelivery.remotelySettled())
        {
            myDelivery.disposition(Accepted.getInstance());
        }
        myDelivery.settle();
        myEngine.scheduleWrite();
    }
}

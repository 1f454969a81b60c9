package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.engine.Delivery;

/**
 * Settles a message sent to a durable subscriber once the realm has recorded the client's
 * acknowledgement. A delivery already settled is left alone.
 */
public class aNamedAckCallback extends aAbstractCallback
{
    private final Delivery myDelivery;

    public aNamedAckCallback(Delivery aDelivery, ProtonEngine anEngine)
    {
        super(anEngine);
        myDelivery = aDelivery;
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        if (isFailure(aResponse))
        {
            debug("Acknowledgement refused by the realm: " + getError("amqp:internal-error", aResponse).getDescription());
        }
        if (!myDelivery.isSettled())
        {
            if (!isFailure(aResponse))
            {
                myDelivery.disposition(Accepted.getInstance());
            }
            myDelivery.settle();
            myEngine.scheduleWrite();
        }
    }
}

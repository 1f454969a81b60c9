package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import org.apache.qpid.proton.engine.Delivery;

/**
 * Receives the realm's answer to the commit or abort of one channel's transaction when the client
 * discharges its AMQP transaction. The discharge itself is settled when it arrives, so a failure
 * can only be reported.
 */
public class aTxDischargeCallback extends aAbstractCallback
{
    private final Delivery myDelivery;

    public aTxDischargeCallback(Delivery aDelivery, ProtonEngine anEngine)
    {
        super(anEngine);
        myDelivery = aDelivery;
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        if (isFailure(aResponse))
        {
            fLogger.println(fLogger.sFailure, "AMQP> [" + myEngine.getSessionIDHex() + "] Transaction discharge failed: " + getError("amqp:transaction:rollback", aResponse).getDescription());
        }
        else
        {
            debug("Transaction discharged for " + aRequest.getClass().getSimpleName());
        }
        if (!myDelivery.isSettled())
        {
            myDelivery.settle();
            myEngine.scheduleWrite();
        }
    }
}

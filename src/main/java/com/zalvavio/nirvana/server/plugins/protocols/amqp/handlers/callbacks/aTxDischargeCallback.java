package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Delivery;

/**
 * Receives the realm's answers to the commits and acknowledgements made when the client
 * discharges its AMQP transaction. The discharge is answered once the last of them has come back:
 * accepted, or rejected with the first failure.
 */
public class aTxDischargeCallback extends aAbstractCallback
{
    private final Delivery myDelivery;
    private final AtomicInteger myPending = new AtomicInteger(1);
    private volatile ErrorCondition myError;

    public aTxDischargeCallback(Delivery aDelivery, ProtonEngine anEngine)
    {
        super(anEngine);
        myDelivery = aDelivery;
    }

    /**
     * One more realm answer to wait for before the discharge is answered.
     */
    public void expect()
    {
        myPending.incrementAndGet();
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        if (isFailure(aResponse))
        {
            fLogger.println(fLogger.sFailure, "AMQP> [" + myEngine.getSessionIDHex() + "] Transaction discharge failed: " + getError("amqp:transaction:rollback", aResponse).getDescription());
            if (myError == null)
            {
                myError = getError("amqp:transaction:rollback", aResponse);
            }
        }
        else
        {
            debug("Transaction discharged for " + aRequest.getClass().getSimpleName());
        }
        answer();
    }

    /**
     * Counts one awaited answer; the last one answers the discharge.
     */
    public void answer()
    {
        if (myPending.decrementAndGet() == 0 && !myDelivery.isSettled())
        {
            if (myError == null)
            {
                myDelivery.disposition(Accepted.getInstance());
            }
            else
            {
                Rejected rejected = new Rejected();
                rejected.setError(myError);
                myDelivery.disposition(rejected);
            }
            myDelivery.settle();
            myEngine.scheduleWrite();
        }
    }
}

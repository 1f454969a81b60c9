/*
 * Builds a transactional state for a message published inside a transaction. It copies the
 * client's transaction id from the delivery's remote state and takes its outcome from the realm's
 * answer. The delivery is then settled and a write is scheduled.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.transaction.TransactionalState;
import org.apache.qpid.proton.engine.Delivery;

/**
 * Answers a message published inside a transaction once the realm holds it in the transaction:
 * the transactional state carries the transaction id and the outcome.
 */
public class aTxPublishRequestCallback extends aAbstractCallback
{
    private final Delivery myDelivery;

    public aTxPublishRequestCallback(Delivery aDelivery, ProtonEngine anEngine)
    {
        super(anEngine);
        myDelivery = aDelivery;
    }

    public void response(nEvent aRequest, nEvent aResponse)
    {
        TransactionalState state = new TransactionalState();
        // When the client's state is not transactional, the state goes out with no transaction id.
        if (myDelivery.getRemoteState() instanceof TransactionalState)
        {
            state.setTxnId(((TransactionalState) myDelivery.getRemoteState()).getTxnId());
        }
        if (isFailure(aResponse))
        {
            Rejected rejected = new Rejected();
            rejected.setError(getError("amqp:transaction:rollback", aResponse));
            state.setOutcome(rejected);
        }
        else
        {
            state.setOutcome(Accepted.getInstance());
        }
        // A delivery the client has already settled gets no disposition. It is still settled
        // locally in both cases.
        if (!myDelivery.remotelySettled())
        {
            myDelivery.disposition(state);
        }
        myDelivery.settle();
        // Scheduled after the disposition and settlement, so one write carries both to the client.
        myEngine.scheduleWrite();
    }
}

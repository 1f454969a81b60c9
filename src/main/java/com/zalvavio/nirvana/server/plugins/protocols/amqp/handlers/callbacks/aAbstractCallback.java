package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRequestCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;

/**
 * Base of the callbacks that complete an AMQP exchange once the realm has answered the request
 * made for it. They run with the Proton engine locked.
 */
public abstract class aAbstractCallback implements nRequestCallback
{
    protected final ProtonEngine myEngine;

    protected aAbstractCallback(ProtonEngine anEngine)
    {
        myEngine = anEngine;
    }

    /**
     * No answer or an exception event means the request failed.
     */
    protected static boolean isFailure(nEvent aResponse)
    {
        return aResponse == null || aResponse instanceof nExceptionEvent;
    }

    /**
     * The AMQP error to report for a failed request.
     */
    protected static ErrorCondition getError(String aCondition, nEvent aResponse)
    {
        String msg = "No response";
        if (aResponse instanceof nExceptionEvent)
        {
            nExceptionEvent nee = (nExceptionEvent) aResponse;
            msg = nExceptionFactory.getErrorMessage(nee.getExceptionId(), nee.getMessage());
        }
        return new ErrorCondition(Symbol.getSymbol(aCondition), msg);
    }

    protected void debug(String aMessage)
    {
        if (aConstants.sDebug)
        {
            aConstants.log("[" + myEngine.getSessionIDHex() + "] " + aMessage);
        }
    }
}

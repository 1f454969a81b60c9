package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.engine.BaseHandler;

/**
 * Base of the Proton event handlers that belong to one engine.
 */
public abstract class aBaseHandler extends BaseHandler
{
    /**
     * Capability of a transaction coordinator target that supports local transactions.
     */
    protected static final Symbol Transactional = Symbol.valueOf("amqp:local-transactions");

    protected final ProtonEngine myEngine;

    protected aBaseHandler(ProtonEngine anEngine)
    {
        myEngine = anEngine;
    }
}

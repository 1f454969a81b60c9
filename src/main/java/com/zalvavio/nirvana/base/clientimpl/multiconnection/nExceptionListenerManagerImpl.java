/*
 * Hands each exception to the head of the connection list. The list object passed in is kept as it
 * is, so connections added to it later are seen here.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nBaseClientException;

import java.util.List;

/**
 * Reports an exception of the combined session once, through the first connection's exception
 * listener manager.
 */
class nExceptionListenerManagerImpl implements nExceptionListenerManager
{
    private final List<ClientConnectionManager> myConnections;

    nExceptionListenerManagerImpl(List<ClientConnectionManager> connections, nThreadManager threadManager)
    {
        myConnections = connections;
    }

    @Override
    public void processException(nBaseClientException exception)
    {
        // With no connections, the exception is only logged as a warning and goes no further.
        if (myConnections.isEmpty())
        {
            Constants.logger.warn("No connection to report exception to", exception);
            return;
        }
        myConnections.get(0).getExceptionListenerManager().processException(exception);
    }
}

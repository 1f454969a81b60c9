/*
 * Forwards every event it receives to the cluster manager together with the wrapped local handler,
 * with no filtering and no wait for cluster state, and then reports true.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

final class nIntercepterHandler extends nBaseClusterHandler
{
    nIntercepterHandler(nHandler h)
    {
        myHandler = h;
    }

    public final void registerForEvents(nEventDispatcher dispatch)
    {

    }

    public final boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        // Forwarding happens before the try block, so an exception thrown by userRequest
        // propagates to the caller instead of producing the false return.
        nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler);
        try
        {
            if (event instanceof nSynchronous)
            {
            }
        } catch (Exception e)
        {
            nClusterLogger.println(fLogger.sFatal, e);
            return false;
        }
        return true;
    }

}

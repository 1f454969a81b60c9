/*
 * Runs a data group publish once the cluster request has completed, using the request handler,
 * event, id and handler kept from construction. Both flags return true, and execute passes the
 * stored values to the handler.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler.completionTasks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

public class nDataGroupPublishCompletionTask implements nRequestCompletionTask
{
    nRequestHandler myRequest;
    nEvent evt;
    long id;
    nHandler myHandler;
    
    public nDataGroupPublishCompletionTask(final nRequestHandler request, final nEvent event, final long id, final nHandler handler)
    {
        this.myRequest = request;
        this.evt=event;
        this.id=id;
        this.myHandler=handler;
    }
    
    public boolean waitForResponse()
    {
        return true;
    }

    public boolean notifyInSync()
    {
        return true;
    }

    public void execute(nClusterEvent request, nClusterEvent reply)
    {
        // The cluster request and reply are not read, so the handler runs the same way whether the
        // reply is an acknowledgement, some other command or null.
        myHandler.handleEvent(myRequest, evt, id);
    }

}

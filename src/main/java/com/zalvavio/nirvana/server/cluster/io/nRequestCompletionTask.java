package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;

/**
 * Interface used to provide an interface for handling the completion of request
 *
 */
public interface nRequestCompletionTask {

    public boolean waitForResponse();
    
    public boolean notifyInSync();

    /**
     * Called when the request complete
     * 
     * @param body initial request
     * @param response response from remote realm
     */
    public void execute(nClusterEvent body, nClusterEvent response);

}

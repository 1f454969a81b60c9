package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;

/**
 * A request listener interface
 * 
 */
public interface nRequestListener {

    /**
     * When a request is received this method will be called in order to process it
     * 
     * @param realmName the origin realm name
     * @param request the request
     * @return the response
     */
    public nClusterEvent handleRequest(String realmName, nClusterEvent request);
}

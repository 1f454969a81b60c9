/*
 * Keeps registered connection monitors and flags every monitor whose realm name matches a reported
 * disconnection.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

class nClusterConnectionStateNotifier{
    private final Collection<nClusterConnectionStateMonitor> connectionMonitors = Collections.synchronizedCollection(new LinkedList<nClusterConnectionStateMonitor>());
    
    nClusterConnectionStateNotifier(){
    }
    
    void registerMonitor(nClusterConnectionStateMonitor monitor){
        connectionMonitors.add(monitor);
    }
    
    void deregisterMonitor(nClusterConnectionStateMonitor monitor){
        connectionMonitors.remove(monitor);
    }

    void deregisterAllMonitors(){
        connectionMonitors.clear();
    }
    
    void notifyMonitors(String realmName){
        // A synchronized collection must be locked by hand while iterating, or concurrent register
        // or deregister calls could break the loop.
        synchronized (connectionMonitors) {
            for (nClusterConnectionStateMonitor monitor : connectionMonitors) {
                // Names match regardless of case, and flagged monitors stay registered.
                if(monitor.getRealmName().equalsIgnoreCase(realmName)){
                    monitor.setDisconnected(true);
                }
            }
        }
    }

}

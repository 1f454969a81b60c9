/*
 * Holds one realm's disconnected flag; reads and writes share the object's lock so a flag set by
 * the notifier thread is seen by whichever thread later polls it.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

public class nClusterConnectionStateMonitor{
    private final String realmName;
    private boolean disconnected = false;
    
    nClusterConnectionStateMonitor(String realmName){
        this.realmName = realmName;
    }
    
    synchronized boolean hasDisconnected(){
        return this.disconnected;
    }

    public synchronized void setDisconnected(boolean disconnected){
        this.disconnected = disconnected;
    }
    
    public String getRealmName(){
        return this.realmName;
    }
}

/*
 * Captures a point-in-time status of the server: realm name, JVM heap figures, an active thread
 * estimate and server-wide connection, publish and consume totals. Only the protected constructor
 * fills the fields; the public one leaves zeros and null for bean use.
 */
package com.zalvavio.nirvana.server.plugins.modules.SOAP;

import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.store.cChannelList;

public class sRealmStatus {

    private String realmName;
    private long totalMemory;
    private long freeMemory;
    private int threadCount;
    private long totalConnections;
    private long totalPublished;
    private long totalConsumed;
    
    /**
     * Empty for bean
     */
    public sRealmStatus(){
        // Empty for bean
    }
    
    /**
     * @return the realmName
     */
    public String getRealmName() {
        return realmName;
    }

    /**
     * @return the totalMemory
     */
    public long getTotalMemory() {
        return totalMemory;
    }

    /**
     * @return the freeMemory
     */
    public long getFreeMemory() {
        return freeMemory;
    }

    /**
     * @return the threadCount
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * @return the totalConnections
     */
    public long getTotalConnections() {
        return totalConnections;
    }

    /**
     * @return the totalPublished
     */
    public long getTotalPublished() {
        return totalPublished;
    }

    /**
     * @return the totalConsumed
     */
    public long getTotalConsumed() {
        return totalConsumed;
    }

    /**
     * @param anAccess
     */
    protected sRealmStatus(RealmAccess anAccess) throws Exception {
        
        // Runs first so that a subject without realm admin rights gets an exception before any
        // figures are collected.
        this.realmName = anAccess.getRealmName();
        
        Runtime rt = Runtime.getRuntime();
        // Both values are in bytes and freeMemory is part of totalMemory, so used heap is the
        // difference, e.g. 256 MB total with 100 MB free means 156 MB in use.
        this.totalMemory = rt.totalMemory();
        this.freeMemory = rt.freeMemory();
        
        // Thread.activeCount counts live threads in the calling thread's group only, and is an
        // estimate.
        this.threadCount = Thread.activeCount();
        
        // These totals come from static counters covering the whole server, not just the channels
        // under the access root.
        this.totalConnections = cUserRequestManager.getTotalConnections();
        this.totalPublished = cChannelList.getTotalEventsPublished();
        this.totalConsumed = cChannelList.getTotalEventsConsumed();
    }
    
    
}

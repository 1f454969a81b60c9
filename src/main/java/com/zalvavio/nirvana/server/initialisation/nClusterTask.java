/*
 * Sets up the local realm's cluster ID and starts cluster initialisation when clustering is
 * enabled; at shutdown, stops that initialisation and closes the server state manager. With
 * clustering disabled, start only logs and stop does nothing.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.initialisation.nClusterInitTask;
import com.zalvavio.nirvana.server.tlr;

/**
 * The ClusterTask is responsible for everything cluster related 
 *
 */
public class nClusterTask implements fApplicationControl 
{
    private nClusterInitTask myClusterInitTask;

    /**
     * Create a new nClusterTask
     */
    public nClusterTask()
    {
        // Created in the constructor, so the same instance is the one that start starts and stop
        // stops.
        myClusterInitTask = new nClusterInitTask();
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fApplicationControl#start()
     */
    public void start()
    {
        if (nRuntime.sEnableClustering) 
        {
            // See if we have cluster config already on disk,
            // If so we can use this value as our unique ID
            nClusterConfiguration clusterConfig = tlr.getInstance().getClusterConfig();
            // The stored unique realm ID is reused only when the configuration is up to date and
            // has a local entry; otherwise setUpId is called without an ID.
            if (clusterConfig.isUpToDate() && clusterConfig.getLocal()!=null)
            {
                byte uniqueRealmId = clusterConfig.getLocal().getUniqueRealmId();
                nClusterEvent.setUpId(tlr.getInstance().getLocalRealm(), uniqueRealmId);
            }
            else
            {
                    nClusterEvent.setUpId(tlr.getInstance().getLocalRealm());
            }
            myClusterInitTask.start();
        } 
        else
        {
            fLogger.log.report(fLogger.sLog, "Startup: Cluster management not available");
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fApplicationControl#stop()
     */
    public void stop()
    {
        if (nRuntime.sEnableClustering)
        {
            // The init task is stopped before the state manager is closed.
            myClusterInitTask.stop();
            ServerStateManager.getInstance().close();
            fLogger.println(fLogger.sLog, "Shutdown: Cluster management now shutdown");
        }
    }
}

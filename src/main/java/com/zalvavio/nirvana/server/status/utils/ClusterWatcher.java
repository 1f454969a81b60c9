/*
 * Every five seconds, when the cluster manager is started, reads the depth of its connection queue
 * and of its engine's client request queue. It logs a warning for each queue that exceeds 10000
 * entries.
 */
package com.zalvavio.nirvana.server.status.utils;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.nConstants;

/**
 * Class that monitors the depth of our internal cluster queues
 *
 */
public class ClusterWatcher extends fScheduledTask
{
    /**
     * The check is strictly greater than, so a depth of exactly 10000 is not reported while 10001
     * is.
     */
    private static long CLUSTER_QUEUE_SIZE = 10000;

    @Override
    public long reSchedule()
    {
        return 5000;
    }

    public String getName()
    {
        return "Cluster Queue Monitor";
    }

    public void execute()
    {
        if ( nClusterManager.isStarted() )
        {
            // Any Throwable from the lookups or the logging is swallowed, so a failed check just
            // waits for the next five-second run.
            try
            {
                nClusterManager leader = nClusterManager.getInstance();
                if ( leader != null )
                {
                    long clientQueueDepth = leader.getConnectionManager().getQueueSize();
                    // User initiated request queue
                    long externalQueueDepth = leader.getEngine().getClientRequestQueueSize();
                    if ( clientQueueDepth > CLUSTER_QUEUE_SIZE )
                    {
                        nConstants.logger.warn("Cluster Queue> The depth of the cluster connection queue is "
                                + clientQueueDepth + ", it may impact the time taken to recover");
                    }
                    // Checked independently of the connection queue, so one run can log both
                    // warnings.
                    if ( externalQueueDepth > CLUSTER_QUEUE_SIZE )
                    {
                        nConstants.logger.warn("Cluster Queue> The depth of the cluster user request queue is "
                                + externalQueueDepth + ", it may impact the time taken to recover");
                    }
                }
            }
            catch (Throwable t)
            {
            }
        }
    }
}

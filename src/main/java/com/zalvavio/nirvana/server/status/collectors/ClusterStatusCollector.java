/*
 * Collector for the Cluster data group whose events carry the ClusterStatus tag; each collection
 * builds a ClusterStatus and ignores the getAll flag.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.ClusterStatus;

public class ClusterStatusCollector extends StatusCollector {
    public ClusterStatusCollector() throws Exception {
        super("Cluster", "ClusterStatus");
    }

    @Override
    public ClusterStatus collectStats(boolean getAll) {
        return new ClusterStatus(this);
    }

}

/*
 * Removes or adds channel joins during cluster recovery. Each change is applied both to the
 * channel's own join list and to the registry returned by tlr.getInstance().
 */
package com.zalvavio.nirvana.server.cluster.recovery;

import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.List;

public class nStoreJoinRecovery
{
    /**
     * A join is kept only when its destination channel exists locally and is not cluster-wide;
     * joins to missing destinations are removed too. Removals are collected first, so the
     * channel's list is not changed while it is being iterated.
     */
    public static void removeClusteredJoins(final cChannelList list) {
        final List<nJoinHandler> joins = list.getJoins();
        final ArrayList<nJoinHandler> toRemove = new ArrayList<nJoinHandler>();
        final tlr root = tlr.getInstance();
        for (final nJoinHandler join : joins) {
            final cChannelList toChan = root.get_nChannel(join.getDestination().getName());
            if (toChan != null && !toChan.getAttributes().isClusterWide()) 
            {
                continue;
            }
            toRemove.add(join);
            nConstants.logger.log("Cluster Recovery: Deleted join key : " + join.getKey());
        }
        for (final nJoinHandler join2 : toRemove) {
            root.removeJoin(join2.getKey());
            list.removeJoin(join2);
            join2.destroy();
        }
    }
    
    public static void addJoinsToChannel(final List<nJoinHandler> joins, final cChannelList chan) {
        final tlr root = tlr.getInstance();
        for (final nJoinHandler join : joins) {
            // Each join is initialised before it is registered with the channel and the registry.
            join.init();
            chan.addJoin(join);
            root.addJoin(join);
            nConstants.logger.log("Cluster Recovery: Added join key : " + join.getKey());
        }
    }
}

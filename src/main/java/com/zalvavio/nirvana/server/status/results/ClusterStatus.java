/*
 * Reports cluster health both as an event and as log entries, and reports nothing while the
 * cluster manager is not started. getClusterStatus builds a dictionary holding queue sizes, the
 * seconds since the last broadcast and the last request, and a Links array of per-link event
 * counts and queue sizes. The dictionary is cached and sent as an event with an empty data
 * payload, which therefore is never compressed.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.status.StatusLogAbbreviation;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.ClusterStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ClusterStatus extends StatusResult<ClusterStatusCollector> {

    private fEventDictionary dictionary;

    public ClusterStatus(ClusterStatusCollector clusterCollector) {
        super(clusterCollector);
    }

    /**
     * Returns null when the cluster is not started, so publish sends nothing and sendSnapshot
     * skips this collector.
     */
    public nPublished toEvent() {
        fEventDictionary ed = getClusterStatus();

        if (ed != null) {
           return statusCollector.produceEvent(new byte[0], ed);
        }

        return null;
    }

    /**
     * Adds the same three queue sizes as the event dictionary, read afresh rather than taken from
     * the cached dictionary.
     */
    public void addLogEntries(Set<StatusLogEntry> logEntries) {
            if (!nClusterManager.isStarted()) {
                return;
            }
            nClusterManager cManager = nClusterManager.getInstance();
            int queueSize = cManager.getConnectionManager().getQueueSize();
            logEntries.add(new StatusLogEntry(StatusLogAbbreviation.CLUSTER_QUEUE_SIZE, String.valueOf(queueSize)));
            int clientSize = cManager.getEngine().getClientRequestQueueSize();
            logEntries.add(new StatusLogEntry(StatusLogAbbreviation.CLUSTER_CLIENT_SIZE, String.valueOf(clientSize)));
            int commQSize = cManager.getConnectionManager().getCommsQueueSize();
            logEntries.add(new StatusLogEntry(StatusLogAbbreviation.CLUSTER_COMM_QUEUE_SIZE, String.valueOf(commQSize)));
    }

    /**
     * Later calls return the cached dictionary, so its values are fixed at the first call.
     */
    public fEventDictionary getClusterStatus() {
        if (dictionary != null) {
            return dictionary;
        }
        if (!nClusterManager.isStarted()) {
            return null;
        }

        dictionary = new fEventDictionary();

        nClusterManager manager = nClusterManager.getInstance();

        long lastBroadcastTime = manager.getConnectionManager().getLastBroadcastTime();
        // A last time of -1 leaves the age at 0; otherwise the tick difference is divided by 1000,
        // so a difference of 5500 ticks gives 5.
        long broadCast = 0;
        if (lastBroadcastTime > -1) {
            broadCast = (fTimer.getTicks() - lastBroadcastTime) / 1000;
        }

        long lastRequestTime = manager.getConnectionManager().getLastRequestTime();
        long request = 0;
        if (lastRequestTime > -1) {
            request = (fTimer.getTicks() - lastRequestTime) / 1000;
        }

        dictionary.put("QueueSize", manager.getConnectionManager().getQueueSize());
        dictionary.put("ClientSize", manager.getEngine().getClientRequestQueueSize());
        dictionary.put("CommQSize", manager.getConnectionManager().getCommsQueueSize());
        dictionary.put("BTime", broadCast);
        dictionary.put("RTime", request);

        // Holds one dictionary for each connection whose name differs from the local realm; these
        // are copied into an array because Links is stored as an fEventDictionary array, which is
        // empty when no such connection exists.
        ArrayList<fEventDictionary> linksDicts = new ArrayList<fEventDictionary>();

        Iterator<nConnection> linksIterator = manager.getConnectionManager().getConnections().iterator();

        while (linksIterator.hasNext()) {
            nConnection connection = linksIterator.next();
            if (connection.getName().equals(tlr.getInstance().getLocalRealm()) == false) {
                fEventDictionary linkDict = new fEventDictionary();

                linkDict.put("name", connection.getRemoteRealm().getName());

                linkDict.put("RXEvents", connection.getEventRxCount());
                linkDict.put("TXEvents", connection.getEventTxCount());
                linkDict.put("OutQueue", connection.getOutboundQueueSize());
                linkDict.put("InQueue", connection.getQueueSize());
                linksDicts.add(linkDict);
            }
        }

        fEventDictionary[] cLinks = new fEventDictionary[linksDicts.size()];
        for (int i = 0; i < cLinks.length; i++) {
            cLinks[i] = linksDicts.get(i);
        }
        dictionary.put("Links", cLinks);

        return dictionary;
    }
}

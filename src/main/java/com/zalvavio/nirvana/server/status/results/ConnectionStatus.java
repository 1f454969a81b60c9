/*
 * Snapshots each active user connection into an nConnectionStatus record; the records are packed
 * into one event and also summed into byte totals for the status log. The snapshot is built once
 * and cached, so the event and the log totals agree.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.status.StatusLogAbbreviation;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.ConnectionStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class ConnectionStatus extends StatusResult<ConnectionStatusCollector>{

    private Collection<nConnectionStatus> connectionStatuses;

    public ConnectionStatus(ConnectionStatusCollector connectionStatusCollector) {
        super(connectionStatusCollector);
    }

    @Override
    public nPublished toEvent() {
        return statusCollector.packAndProduceEvent(getConnectionStatuses());
    }

    /**
     * Logs the active connection count from the handler, plus byte totals summed over the cached
     * snapshot; with two connections that sent 100 and 250 bytes, the sent total is 350.
     */
    @Override
    public void addLogEntries(Set<StatusLogEntry> logEntries) {
        int activeConnectionCount = cUserRequestHandler.getActiveConnectionCount();
        logEntries.add(new StatusLogEntry(StatusLogAbbreviation.ACTIVE_CONNECTION_COUNT, String.valueOf(activeConnectionCount)));

        long totalSentBytes = 0;
        long totalReceivedBytes = 0;
        for (nConnectionStatus stats : getConnectionStatuses()) {
            totalSentBytes += stats.getSentBytes();
            totalReceivedBytes += stats.getReceivedBytes();
        }
        logEntries.add(new StatusLogEntry(StatusLogAbbreviation.TOTAL_BYTES_SEND, String.valueOf(totalSentBytes)));
        logEntries.add(new StatusLogEntry(StatusLogAbbreviation.TOTAL_BYTES_RECEIVED, String.valueOf(totalReceivedBytes)));
    }

    public Collection<nConnectionStatus> getConnectionStatuses() {
        if (connectionStatuses != null) {
            return connectionStatuses;
        }
        Collection<nConnectionStatus> stats = new ArrayList<nConnectionStatus>();
        Iterator<?> connectionMngrs = cUserRequestHandler.getActiveConnections();
        while (connectionMngrs.hasNext()) {
            cUserRequestManager um = (cUserRequestManager) connectionMngrs.next();
            // Managers without a handler are removed through the iterator and are not reported.
            if (um.getHandler() != null) {
                fBaseConnection connection = um.getHandler().getConnection();
                // A connection found dead has its handler closed, with any failure ignored, but it
                // is still reported in this snapshot.
                if (connection.isAlive() == false) {
                    try {
                        um.getHandler().closeHandler();
                    } catch (Throwable t) {
                        // ok we got a closed connection, its being cleared
                        // now
                    }
                }
                // Response time is read only from an fConnection; any other connection type
                // reports 0.
                int rt = 0;
                if (connection instanceof fConnection) {
                    fConnection c = (fConnection) connection;
                    rt = c.getCurrentResponseTime();
                }
                // Uptime is the current ticks minus the handler's start time, and the queue size
                // is narrowed to int.
                stats.add(new nConnectionStatus(connection.getID(), (int) connection.getQueueSize(), fTimer.getTicks()
                        - um.getHandler().getStartTime(), connection.getEventTxCount(), connection.getLastTxTime(),
                        connection.getOutputByteCount(), connection.getLastTxEventId(), connection.getEventRxCount(),
                        connection.getLastRxTime(), connection.getInputByteCount(), connection.getLastRxEventId(), rt));
            }
            else{
                connectionMngrs.remove();
            }
        }
        connectionStatuses = stats;
        return connectionStatuses;
    }
}

/*
 * One round of status data from a collector: subclasses build the event in toEvent and supply log
 * entries, and publish sends the event to the collector's data group. publish first marks the
 * collector's previous event deleted, stamps the new one with id 10 and the next EID, and records
 * it as the last update; any Throwable is logged rather than thrown.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupPublisher;
import com.zalvavio.nirvana.server.status.Constants;
import com.zalvavio.nirvana.server.status.StatusLogEntry;

import java.util.Set;

public abstract class StatusResult<T extends StatusCollector> {

    protected T statusCollector;


    public StatusResult(T statusCollector) {
        this.statusCollector = statusCollector;
    }

    protected abstract nPublished toEvent();

    public abstract void addLogEntries(Set<StatusLogEntry> logEntries);

    public void publish() {
        try {
            if (statusCollector.myLastUpdate != null) {
                statusCollector.myLastUpdate.setDeleted(true);
            }
            nPublished evt = toEvent();
            if(evt != null) {
                evt.setId(10);
                evt.setEID(statusCollector.id++);
                nDataGroupPublisher.myInstance.getHelper().publishToSystemDataGroups(statusCollector.myDataGroup, evt, false);
            }
            // Stored even when null, so the next publish has no earlier event to mark deleted.
            statusCollector.myLastUpdate = evt;
        } catch (Throwable t) {
            Constants.log(t);
        }
    }
}

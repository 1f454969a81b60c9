/*
 * Fetches data group statuses from the data group manager, passing getAll through, and packs them
 * into a single event through the collector. The collection is fetched once and cached, and no log
 * entries are added.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroupStatus;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.DataGroupStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.util.Collection;
import java.util.Set;

public class DataGroupStatus extends StatusResult<DataGroupStatusCollector> {
    private Collection<nDataGroupStatus> dataGroupStatuses;
    private boolean getAll;

    public DataGroupStatus(DataGroupStatusCollector dataGroupStatusCollector, boolean getAll) {
        super(dataGroupStatusCollector);
        this.getAll = getAll;
    }

    public nPublished toEvent() {
        return statusCollector.packAndProduceEvent(getDataGroupStatuses());
    }

    public void addLogEntries(Set<StatusLogEntry> logEntries) {
    }

    /**
     * Later calls return the first result, so toEvent always packs the same snapshot.
     */
    public Collection<nDataGroupStatus> getDataGroupStatuses() {
        if(dataGroupStatuses != null) {
            return dataGroupStatuses;
        }
        dataGroupStatuses = cDataGroupManager.getInstance().getDataGroupStatuses(getAll);
        return dataGroupStatuses;
    }
}

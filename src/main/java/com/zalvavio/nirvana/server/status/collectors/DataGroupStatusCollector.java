/*
 * Collector for the DataGroup data group tagged DataGroupStatus; each collection passes getAll
 * through to a DataGroupStatus, which asks the data group manager for statuses.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.DataGroupStatus;

public class DataGroupStatusCollector extends StatusCollector {
    public DataGroupStatusCollector() throws Exception {
        super("DataGroup", "DataGroupStatus");
    }

    @Override
    public DataGroupStatus collectStats(boolean getAll) {
        return new DataGroupStatus(this, getAll);
    }

}

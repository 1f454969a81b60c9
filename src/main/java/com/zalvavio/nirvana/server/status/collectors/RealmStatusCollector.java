/*
 * Collector for the Realm data group tagged RealmStatus that also holds realm-wide values for its
 * RealmStatus results to read: the start time in milliseconds since the epoch, captured at
 * construction, a GCStats instance and optional CPU statistics.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.RealmStatus;
import com.zalvavio.nirvana.server.status.utils.CPUStats;
import com.zalvavio.nirvana.server.status.utils.GCStats;

import java.util.Date;

public class RealmStatusCollector extends StatusCollector {

    private final long myStartTime = new Date().getTime();
    private final GCStats gcStats = new GCStats();
    private final CPUStats myCPUStats;

    public RealmStatusCollector() throws Exception {
        super("Realm","RealmStatus");
        // CPUStats construction may throw an Error, which is caught here so the collector is still
        // built; getCPUStats then returns null, and callers must allow for that.
        CPUStats tmp;
        try {
            tmp = new CPUStats();
        } catch (Error e) {
            tmp = null;
        }
        myCPUStats = tmp;
    }

    @Override
    public RealmStatus collectStats(boolean getAll) {
        return new RealmStatus(this);
    }

    public long getStartTime() {
        return myStartTime;
    }

    public GCStats getGCStats() {
        return gcStats;
    }

    public CPUStats getCPUStats() {
        return myCPUStats;
    }
}

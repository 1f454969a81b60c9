/*
 * Gathers durable statuses from each non-hidden channel that has a durable manager and packs them
 * into a single event through the collector. The list is built once and cached; with getAll set,
 * durables whose status has not changed are included too, and no log entries are added.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.DurableStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class DurableStatus extends StatusResult<DurableStatusCollector> {

    private Collection<nDurableStatus> durableStatuses;
    
    private boolean getAll;

    public DurableStatus(DurableStatusCollector staticChannelCollector, boolean getAll) {
        super(staticChannelCollector);
        this.getAll = getAll;
    }

    @Override
    public nPublished toEvent() {
        return statusCollector.packAndProduceEvent(getDurableStatuses());
    }

    @Override
    public void addLogEntries(Set<StatusLogEntry> logEntries) {
    }

    public Collection<nDurableStatus> getDurableStatuses() {
        if(durableStatuses != null) {
            return durableStatuses;
        }
        Collection<nDurableStatus> stats = new ArrayList<nDurableStatus>();
        Iterator<?> channels = tlr.getInstance().getChannels();
        while (channels.hasNext()) {
            cChannelList ch = (cChannelList) channels.next();
            if (ch.isHidden()) {
                continue;
            }
            // Channels without a durable manager are skipped before getDurableManager is called.
            if (ch.hasDurableManager() == false) {
                continue;
            }
            for (nDurableImpl d : ch.getDurableManager().get()) {
                // The channel's lock is taken once per durable rather than once per channel, so it
                // is released between durables of the same channel.
                synchronized (ch) {
                    nDurableStatus s = d.getStatus();
                    if (s != null && (s.hasChanged() || getAll)) {
                        stats.add(s);
                    }
                }
            }
        }
        this.durableStatuses = stats;
        return durableStatuses;
    }
}

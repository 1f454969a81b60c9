/*
 * Gathers status objects for non-hidden channels and packs them into a single event through the
 * collector. The list is built once and cached, so toEvent and any later caller see the same
 * snapshot; with getAll set, channels whose status has not changed are included too.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.ChannelStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class ChannelStatus extends StatusResult<ChannelStatusCollector> {

    private Collection<nChannelStatus> channelStatuses;
    private boolean getAll;

    public ChannelStatus(ChannelStatusCollector staticChannelCollector, boolean getAll) {
        super(staticChannelCollector);
        this.getAll = getAll;
    }

    @Override
    public nPublished toEvent() {
        return statusCollector.packAndProduceEvent(getChannelStatuses());
    }

    @Override
    public void addLogEntries(Set<StatusLogEntry> logEntries) {
    }

    public Collection<nChannelStatus> getChannelStatuses() {
        if(channelStatuses != null) {
            return channelStatuses;
        }
        Collection<nChannelStatus> stats = new ArrayList<nChannelStatus>();
        Iterator<?> channels = tlr.getInstance().getChannels();
        while (channels.hasNext()) {
            nChannelList ch = (nChannelList) channels.next();
            if (ch.isHidden()) {
                continue;
            }
            // Both status calls run under the channel's lock; a channel is listed only if it has a
            // status that has changed, or any status when getAll is set, and only then is
            // getStatus(true) called.
            synchronized (ch) {
                nChannelStatus s = ch.getStatus(false);
                if (s != null && (s.hasChanged() || getAll)) {
                    ch.getStatus(true);
                    stats.add(s);
                }
            }
        }
        this.channelStatuses = stats;
        return channelStatuses;
    }
}

/*
 * Collector for the Channel data group whose events carry the ChannelStatus tag; each collection
 * builds a ChannelStatus that honours the getAll flag.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.ChannelStatus;

public class ChannelStatusCollector extends StatusCollector {

    public ChannelStatusCollector() throws Exception{
        super("Channel","ChannelStatus");
    }

    @Override
    public ChannelStatus collectStats(boolean getAll) {
        return new ChannelStatus(this, getAll);
    }
}

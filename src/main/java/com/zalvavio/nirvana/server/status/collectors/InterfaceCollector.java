/*
 * Collector for the Interface data group whose events carry the InterfaceStatus tag; each
 * collection builds an InterfaceStatus and ignores the getAll flag.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.InterfaceStatus;

public class InterfaceCollector  extends StatusCollector {
    public InterfaceCollector() throws Exception {
        super("Interface","InterfaceStatus");
    }

    @Override
    public InterfaceStatus collectStats(boolean getAll) {
        return new InterfaceStatus(this);
    }
}

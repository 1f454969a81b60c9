/*
 * Collector for the Connection data group whose events carry the ConnectionStatus tag; each
 * collection builds a ConnectionStatus and ignores the getAll flag.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.ConnectionStatus;

public class ConnectionStatusCollector extends StatusCollector {

    public ConnectionStatusCollector() throws Exception {
        super("Connection", "ConnectionStatus");
    }

    @Override
    public ConnectionStatus collectStats(boolean getAll) {
        return new ConnectionStatus(this);
    }

}

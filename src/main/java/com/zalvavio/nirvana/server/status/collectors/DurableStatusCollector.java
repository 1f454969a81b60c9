/*
 * Collector for the Durable data group tagged DurableStatus; each collection passes getAll to a
 * DurableStatus, which then lists unchanged durables as well as changed ones.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.DurableStatus;

public class DurableStatusCollector extends StatusCollector {

        public DurableStatusCollector() throws Exception {
            super("Durable","DurableStatus");
        }

        @Override
        public DurableStatus collectStats(boolean getAll) {
            return new DurableStatus(this, getAll);
        }
    }

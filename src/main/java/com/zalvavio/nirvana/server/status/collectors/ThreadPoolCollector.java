/*
 * Collector for the ThreadPool data group, whose events also use ThreadPool as their tag; each
 * collection builds a ThreadPoolStatus and ignores getAll.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.nirvana.server.status.results.ThreadPoolStatus;

public class ThreadPoolCollector  extends StatusCollector {

    public ThreadPoolCollector() throws Exception {
        super("ThreadPool", "ThreadPool");
    }

    @Override
    public ThreadPoolStatus collectStats(boolean getAll) {
        return new ThreadPoolStatus(this);
    }

}

/*
 * Callback given the connection and the event when a queue is full.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nPublished;

public interface nQueueFullHandler
{
    public void handleQueueFull(fBaseConnection connection, nPublished event);
}

/*
 * Callbacks a connection uses to deliver read events, to name its reader thread and to shut down
 * after a read failure.
 */
package com.zalvavio.foundation.io;

public interface fConnectionHandler
{
    void closeHandler();
    void readEventHandler(fBaseEvent anEvent);
    String getName();
    boolean requestPriorityRead();
}

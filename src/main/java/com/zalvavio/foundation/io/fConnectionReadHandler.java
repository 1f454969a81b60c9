/*
 * Lets a connection stop its reader; fConnectionSyncReadHandler does this by clearing its run
 * flag.
 */
package com.zalvavio.foundation.io;

public interface fConnectionReadHandler
{
    public void close();
}

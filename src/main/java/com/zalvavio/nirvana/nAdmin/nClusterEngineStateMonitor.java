package com.zalvavio.nirvana.nAdmin;

/**
 * Gives the current state of a realm's cluster engine.
 */
public interface nClusterEngineStateMonitor
{
    int getState();
}

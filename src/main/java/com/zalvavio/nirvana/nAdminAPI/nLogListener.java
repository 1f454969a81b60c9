package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told each line of a realm's log.
 */
public interface nLogListener
{
    void report(String aMessage);
}

package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told each entry written to a realm's audit file.
 */
public interface nAuditListener
{
    void audit(nAuditEvent aEvent);
}

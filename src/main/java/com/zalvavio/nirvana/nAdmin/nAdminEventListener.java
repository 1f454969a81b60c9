package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Told each admin event a realm pushes to the admin session (nodes added or removed, ACL and
 * cluster changes, and so on).
 */
public interface nAdminEventListener
{
    void adminEvent(nEvent aEvent);
}

package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.DefaultConnectionFactory;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;

public class AdminConnectionFactory extends DefaultConnectionFactory
{
    /**
     * Retrieves the nEventFactory for the nirvana connection.
     * 
     * @param isAdminUser true if this is an admin user, false otherwise
     * @param releaseId the release identifiers
     * @return the nEventFactory for the nirvana connection
     */
    @Override
    public nEventFactory getFactory(boolean isAdminUser, ReleaseIdentifiers releaseId)
    {
        // Admin users get the admin event factory and everyone else gets the base one; both are
        // built from the same release identifiers.
        if (isAdminUser)
        {
            return new nAdminEventFactory(releaseId);
        }
        return new nEventFactory(releaseId);
    }
    
    /**
     * Always returns true for every instance.
     */
    public boolean allowOverride()
    {
        return true;
    }
}

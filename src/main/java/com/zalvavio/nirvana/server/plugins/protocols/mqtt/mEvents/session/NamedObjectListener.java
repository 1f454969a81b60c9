/*
 * Passes each deletion of a named subscriber on to the manager's namedDeleted, which closes the
 * matching active session; additions are ignored.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.nirvana.server.store.cNamedObjectListener;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;

public class NamedObjectListener implements cNamedObjectListener
{
    private final mSessionStateManager myManager;

	public NamedObjectListener(mSessionStateManager anInstance)
    {
        myManager = anInstance;
    }

    @Override
    public void added(nNamedSubscriber s)
    {
       
    }

    @Override
    public void deleted(nNamedSubscriber s)
    {
    	myManager.namedDeleted(s);
    }
}

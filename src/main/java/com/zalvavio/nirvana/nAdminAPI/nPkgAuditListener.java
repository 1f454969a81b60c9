/*
 * Passes each audit event of a realm's admin session on to the realm node's audit listeners as an
 * nAuditEvent. Events that are not nEvent instances or carry no dictionary are dropped. The
 * listener list is copied under its lock and the listeners are called outside it, one at a time.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fAuditListener;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Takes the audit events of a realm's admin session and passes each, as an nAuditEvent, to the
 * realm node's audit listeners.
 */
final class nPkgAuditListener implements fAuditListener
{
    private final nRealmNode myRealm;

    nPkgAuditListener(nRealmNode aRealm)
    {
        myRealm = aRealm;
    }

    public void report(fBaseEvent aEvent)
    {
        if (!(aEvent instanceof nEvent) || ((nEvent) aEvent).getDictionary() == null)
        {
            return;
        }
        // A single nAuditEvent is built and shared by every listener.
        nAuditEvent evt = new nAuditEvent(((nEvent) aEvent).getDictionary());
        Object[] listeners;
        synchronized (myRealm.myAuditListeners)
        {
            // Copying under the lock lets listeners be added or removed while a delivery runs, and
            // the calls below then run without holding the lock.
            listeners = myRealm.myAuditListeners.toArray();
        }
        for (Object l : listeners)
        {
            try
            {
                ((nAuditListener) l).audit(evt);
            }
            catch (Exception e)
            {
                // A failing listener is only logged, and the loop goes on to the rest.
                nConstants.logger.warn("Audit listener failed: " + e);
            }
        }
    }
}

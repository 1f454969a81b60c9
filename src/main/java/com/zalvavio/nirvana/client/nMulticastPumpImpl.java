/*
 * Receives multicast events for a session and routes them by kind. Stream status updates go to the
 * session's data group update. Published events become consume events and are passed to the
 * session's stream listener. Multicast details mark a stream's transition manager as in sync.
 * Transition managers are kept per resource id in a map shared with the session, and they decide
 * whether a published event is delivered while its stream is catching up.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nMulticastEventCallback;
import com.zalvavio.nirvana.base.nMulticastInSyncCallback;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;

class nMulticastPumpImpl implements nMulticastEventCallback, nMulticastInSyncCallback
{
    private nSession mySession;

    public nMulticastPumpImpl(nSession session)
    {
        mySession=session;
    }

    public void execute(nEvent e)
    {
        try
        {
            if (e instanceof nStreamStatusUpdate)
            {
                nStreamStatusUpdate ssu = (nStreamStatusUpdate) e;
                // A failing status update is only logged, so the other event kinds are unaffected.
                try
                {
                    mySession.dataGroupUpdate(ssu);
                }
                catch (Throwable t)
                {
                    fLogger.println(t);
                }
            }
            else if (e instanceof nPublished)
            {
                nPublished ep = (nPublished) e;
                nMulticastStreamTransitionManager tm = null;
                // The unlocked size check skips taking the map lock when no transition managers
                // are registered.
                if (mySession.myTransistionManager.size() > 0)
                {
                    synchronized (mySession.myTransistionManager)
                    {
                        tm = mySession.myTransistionManager.get(ep.getChannelAttributesId());
                    }
                }

                if (tm != null)
                {
                    // Holding the manager's lock across process, delivery and inSync keeps these
                    // steps ordered against the setInsync call in the details branch. An event for
                    // which process returns false is not delivered here.
                    synchronized (tm)
                    {
                        if (tm.process(ep) == true)
                        {
                        	processEvent(ep);
                            
                            tm.inSync();
                        }
                    }
                }
                else
                    processEvent(ep);
            }
            else if(e instanceof nMulticastDetails)
            {
                nMulticastStreamTransitionManager tm = null;
                synchronized (mySession.myTransistionManager)
                {
                    tm = mySession.myTransistionManager.get(((nMulticastDetails)e).getResourceId());
                }
                if(tm!=null)
                {
                    synchronized (tm)
                    {
                        tm.setInsync();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any throwable from the branches is logged and swallowed, so it does not reach the
            // caller.
            fLogger.println(t);
        }

    }

    public void processEvent(nPublished ep)
    {
        nConsumeEvent ce = mySession.nPublishedTonConsumeEvent(ep);
        // An event whose channel attributes id is 1 gets no data group name. For any other id, the
        // name comes from the session's group mapping.
        if (ep.getChannelAttributesId() != 1)
            ce.setDataGroupName(mySession.myGroupMapping.get(ep.getChannelAttributesId()));

        // With no stream listener set, the event is dropped and a failure is logged.
        if (mySession.myStreamListener != null)
            mySession.myStreamListener.onMessage(ce);
        else 
            fLogger.log.report(fLogger.sFailure, "Multicast Pump> We tried processing an event however there was no Stream Listener");
            
    }

}

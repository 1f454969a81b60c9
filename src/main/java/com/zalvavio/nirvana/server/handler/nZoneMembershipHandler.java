/*
 * Serves zone membership requests for this realm: get, set, remove and forced replace. A static
 * zone manager, installed with initialise, holds the membership; handleEvent dispatches on the
 * event's command, each operation calls the manager and replies on the requesting connection with
 * the request event itself or an exception event, and replace also queues an admin zone event when
 * it succeeds. initialise must run before any zone event arrives, since each operation
 * dereferences the manager.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdminAPI.nBaseZone;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneManager;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 * Handler for the zone membership processing
 * 
 * 
 */
public class nZoneMembershipHandler extends nHandler
{
    /**
     * Static, so one manager serves every handler instance; it stays null until initialise is
     * called.
     */
    private static nServerZoneManager zoneManager;

    /**
     * Initialises the manager for this handler
     * 
     * @param zoneManager
     */
    public static void initialise(nServerZoneManager zoneManager)
    {
        nZoneMembershipHandler.zoneManager = zoneManager;
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.server.handler.nHandler#registerForEvents(com.zalvavio.nirvana.server.handler.nEventDispatcher)
     */
    public void registerForEvents(nEventDispatcher a_dispatcher)
    {
        if(fLogger.canLog(fLogger.sSuccess))
        {
            fLogger.log.report(fLogger.sSuccess, "nZoneManager: registering zone membership handler");
        }
        // Only the zone event id is registered; all four commands arrive through it.
        a_dispatcher.addEventHandler(nEventFactory.ZONE_EVENT, this, "Manage realm and cluster membership to a Zone");
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.server.handler.nHandler#handleEvent(com.zalvavio.nirvana.server.nRequestHandler, com.zalvavio.nirvana.base.events.nEvent, long)
     */
    public boolean handleEvent(nRequestHandler requestObj, nEvent event, long sequence)
    {
        nZoneEvent zEvent = (nZoneEvent)event;
        // A get returns false after replying; set, remove and replace return the manager's result;
        // unknown commands fall through to the base handler.
        switch(zEvent.getCommand())
        {
            case nZoneEvent.ZONE_GET:
                getZone(requestObj, zEvent);
                break;
            case nZoneEvent.ZONE_SET:
                return setZone(requestObj, zEvent);
            case nZoneEvent.ZONE_REMOVE:
                return removeZone(requestObj, zEvent);
            case nZoneEvent.ZONE_REPLACE:
                return replace(requestObj, zEvent);
            default:
                return super.handleEvent(requestObj, event, sequence);
        }
        return false;
    }

    /**
     * Replaces the membership set for this instance
     * 
     * @param requestObj
     * @param zEvent
     */
    public boolean replace(nRequestHandler requestObj, nZoneEvent zEvent)
    {
        // The forced set runs before the reply is attempted, so the membership change stands even
        // when the reply fails.
        boolean result = zoneManager.forceSetZone(zEvent.getZoneName(), zEvent.getUniqueIdentifier());
        try
        {
            if(fLogger.canLog(fLogger.sSuccess))
            {
                fLogger.log.report(fLogger.sSuccess, String.format("nZoneMembershipHandler: writing response to force set request to %s", requestObj.getConnection().getID()));
            }
            // The reply echoes the request event unchanged, whatever the result.
            sendReply(requestObj.getConnection(), zEvent);
            if(result)
            {
                // With a zone name the admin event carries the name and identifier; without one it
                // is built from the command code alone. It is queued only after the reply was
                // sent, so a send failure also skips it.
                nZoneEvent enforceRealms = zEvent.getZoneName() != null ? new nZoneEvent(1, zEvent.getZoneName(), zEvent.getUniqueIdentifier()) : new nZoneEvent(2);
                nEventDispatcher.getInstance().addToAdminQueue(enforceRealms);
            }
        }
        catch (Exception e)
        {
            if(fLogger.canLog(fLogger.sFatal))
            {
                fLogger.log.report(fLogger.sFatal, "nZoneMembershipHandler: failed to write result of force set operation to client, aborting");
            }
        }
        return result;
    }
        
    /**
     * Retrieves the membership set assigned to this instance
     * 
     * @param requestObj
     * @param zEvent
     */
    public void getZone(nRequestHandler requestObj, nZoneEvent zEvent)
    {
        // With no local zone the event is returned as received, with its name and identifier
        // untouched.
        nBaseZone mine = zoneManager.getLocalZone();
        if(mine != null)
        {
            zEvent.setZoneName(mine.getName());
            zEvent.setUniqueIdentifier(mine.getUniqueIdentifier());
        }
        try
        {
            if(fLogger.canLog(fLogger.sSuccess))
            {
                fLogger.log.report(fLogger.sSuccess, String.format("nZoneMembershipHandler: writing response to get request to %s", requestObj.getConnection().getID()));
            }
            sendReply(requestObj.getConnection(), zEvent);
        }
        catch (Exception e)
        {
            if(fLogger.canLog(fLogger.sFatal))
            {
                fLogger.log.report(fLogger.sFatal, "nZoneMembershipHandler: failed to write result of get operation to client, aborting");
            }
        }
    }
    
    /**
     * Removes the membership set assigned to this instance
     * 
     * @param requestObj
     * @param zEvent
     */
    public boolean removeZone(nRequestHandler requestObj, nZoneEvent zEvent)
    {
        // The manager call decides the outcome before any reply; the returned boolean reflects it
        // even when sending the reply fails.
        boolean result = zoneManager.removeZone(zEvent.getZoneName(), zEvent.getUniqueIdentifier());
        try
        {
            if(fLogger.canLog(fLogger.sSuccess))
            {
                fLogger.log.report(fLogger.sSuccess, String.format("nZoneMembershipHandler: writing response to get request to %s", requestObj.getConnection().getID()));
            }
            nSynchronous e = zEvent;
            if(result == false)
            {
                // On failure the reply is an exception event carrying the original request id, so
                // the client gets an error instead of the echoed request.
                e = new nExceptionEvent(35, "This realm is not a member of the provided Zone", zEvent.getRequestId());
            }
            sendReply(requestObj.getConnection(), e);
        }
        catch (Exception e)
        {
            if(fLogger.canLog(fLogger.sFatal))
            {
                fLogger.log.report(fLogger.sFatal, "nZoneMembershipHandler: failed to write result of get operation to client, aborting");
            }
        }
        return result;
    }
    
    /**
     * Sets the membership set assigned to this instance
     * 
     * @param requestObj
     * @param zEvent
     */
    public boolean setZone(nRequestHandler requestObj, nZoneEvent zEvent)
    {
        // Same pattern as removeZone: manager call first, then either the echoed request or an
        // exception event as the reply.
        boolean result = zoneManager.setZone(zEvent.getZoneName(), zEvent.getUniqueIdentifier());
        try
        {
            if(fLogger.canLog(fLogger.sSuccess))
            {
                fLogger.log.report(fLogger.sSuccess, String.format("nZoneMembershipHandler: writing response to get request to %s", requestObj.getConnection().getID()));
            }
            nSynchronous e = zEvent;
            if(result == false)
            {
                // A false result from setZone is reported as the realm already belonging to a
                // zone.
                e = new nExceptionEvent(34, "This realm is already a member of a Zone", zEvent.getRequestId());
            }
            sendReply(requestObj.getConnection(), e);
        }
        catch (Exception e)
        {
            if(fLogger.canLog(fLogger.sFatal))
            {
                fLogger.log.report(fLogger.sFatal, "nZoneMembershipHandler: failed to write result of get operation to client, aborting");
            }
        }
        return result;
    }
}

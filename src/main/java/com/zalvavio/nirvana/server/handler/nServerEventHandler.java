/*
 * Handles administrative server requests that arrive through an event dispatcher: adding and
 * deleting joins between channels, adding, reading and deleting realms, setting a parent realm,
 * disconnecting or redirecting a client, echoing client heartbeats, and subscribing to log and
 * audit streams. registerForEvents binds each of these event ids to this one instance. handleEvent
 * then switches on the id, checks the caller's subject against a permission on the local realm
 * node, and calls the matching helper. The join and realm helpers, other than the parent-realm
 * one, answer on the requesting connection with either the original synchronous event or an
 * nExceptionEvent that carries the request id, and they close the connection if that reply cannot
 * be sent. Helpers that change realms or joins update the shared registries reached through aTlr
 * and then call nHandler.saveState.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fNetworkIPResolve;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetRealm;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.events.nAuditEvent;
import com.zalvavio.nirvana.nAdmin.events.nDisconnectionRequestEvent;
import com.zalvavio.nirvana.nAdmin.events.nLogEvent;
import com.zalvavio.nirvana.nAdmin.events.nParentRealm;
import com.zalvavio.nirvana.nAdmin.nNameSpaceRules;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.interest.zones.nServerZone;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStore;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.join.nLocalQueueJoinEventHandler;
import com.zalvavio.nirvana.server.join.nRemoteClusterJoinEventHandler;
import com.zalvavio.nirvana.server.join.nRemoteJoinEventHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.security.nSecurityManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.net.InetAddress;
import java.util.Iterator;

/**
 * Declares no instance state beyond the version string. Because registerForEvents binds every
 * handled id to the same instance, handleEvent is the only entry point, and everything else is
 * reached from its switch.
 */
public final class nServerEventHandler
    extends nHandler
{

        /**
         * Class version
         */
        public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.163 $";


        /**
         * Creates a nServerEventHandler instance
         */
        public nServerEventHandler()
        {
                super();
        }

        /**
         * Register for the server events handled here
         */
        public void registerForEvents(nEventDispatcher aDispatcher)
        {
                // Each call binds one event id to this instance under a label. Every id bound here
                // has a case in handleEvent; an id bound without one would fall through to the
                // default branch and be reported as fatal.
                fLogger.log.report(fLogger.sSuccess, "Registering Server event handler");
                aDispatcher.addEventHandler(nEventFactory.ADD_JOIN, this, "Add Join");
                aDispatcher.addEventHandler(nEventFactory.DEL_JOIN, this, "Delete Join");
                aDispatcher.addEventHandler(nEventFactory.ADD_REALM, this, "Add Realm");
                aDispatcher.addEventHandler(nEventFactory.GET_REALM, this, "Get Realm");
                aDispatcher.addEventHandler(nEventFactory.DEL_REALM, this, "Delete Realm");
                aDispatcher.addEventHandler(nEventFactory.PARENT_REALM, this, "Set Parent Realm");
                aDispatcher.addEventHandler(nEventFactory.DISCONNECT_USER, this, "Disconnect Specific User");
                aDispatcher.addEventHandler(nEventFactory.CLIENTHEARTBEAT, this, "Client Heart beat request");
                aDispatcher.addEventHandler(nEventFactory.LOG_MESSAGE, this, "Log messages");
                aDispatcher.addEventHandler(nEventFactory.AUDIT_EVENT, this, "Audit Event");
        }

        /**
         * Returns true only when addJoin, delJoin, addRealm or delRealm reports success. The other
         * branches leave the result false, and the aTime argument plays no part in the result.
         */
        public boolean handleEvent(nRequestHandler aHandler, nEvent aEvent, long aTime)
        {
                boolean success = false;
                //Get the subject, so that we can do security checks.
                fSubject s = aHandler.getConnection().getSubject();

                // Every permission check in the switch is made against this local realm node,
                // whatever realm, channel or connection the request names.
                nSecureRealm localRealm = aTlr.getLocalRealmNode();
                // Only synchronous events carry a request id. For any other event the nSecurity
                // denial is sent with id 0.
                int requestId = 0;
                if (aEvent instanceof nSynchronous)
                        requestId = ((nSynchronous) aEvent).getRequestId();


                // Shared by the denial branches. Each one builds an nSecurity that echoes the
                // request id, so the client can match the refusal to its request.
                nSecurity reply;
                //Take ACTION!
                switch (aEvent.getId())
                {
                        // Adding or deleting a join needs REALM_MANAGE_JOINS. A caller without it
                        // gets a security log entry and an nSecurity reply, and the helper is
                        // never called.
                        case nEventFactory.ADD_JOIN:
                                //Check permission
                                if (localRealm.check(s, nSecureRealm.REALM_MANAGE_JOINS))
                                        success = addJoin(aHandler.getConnection(), (nAddJoin) aEvent);
                                else
                                {
                                        fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:" + s.toString() + " Operation :Join");
                                        reply = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Join", requestId);
                                        try
                                        {
                                                // The denial reply is best effort. An exception
                                                // while sending it is swallowed, so the dispatcher
                                                // carries on, and the result stays false.
                                                sendReply(aHandler.getConnection(), reply);
                                        }
                                        catch (Exception e)
                                        {
                                                //
                                        }
                                }
                                break;

                        case nEventFactory.DEL_JOIN:
                                if (localRealm.check(s, nSecureRealm.REALM_MANAGE_JOINS))
                                        success = delJoin(aHandler.getConnection(), (nDelJoin) aEvent);
                                else
                                {
                                        fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:" + s.toString() + " Operation :Join");
                                        reply = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Join", requestId);
                                        try
                                        {
                                                sendReply(aHandler.getConnection(), reply);
                                        }
                                        catch (Exception e)
                                        {
                                                //
                                        }
                                }
                                break;

                        // Creating, deleting and re-parenting realms need REALM_MANAGE_REALMS, a
                        // separate permission from the one that guards joins.
                        case nEventFactory.ADD_REALM:
                                if (localRealm.check(s, nSecureRealm.REALM_MANAGE_REALMS))
                                        success = this.addRealm(aHandler.getConnection(), (nAddRealm) aEvent);
                                else
                                {
                                        fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:" + s.toString() + " Operation :New Realm");
                                        reply = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : New Realm", requestId);
                                        try
                                        {
                                                sendReply(aHandler.getConnection(), reply);
                                        }
                                        catch (Exception e)
                                        {
                                                //
                                        }
                                }
                                break;

                        case nEventFactory.DEL_REALM:
                                if (localRealm.check(s, nSecureRealm.REALM_MANAGE_REALMS))
                                        success = delRealm(aHandler.getConnection(), (nDelRealm) aEvent);
                                else
                                {
                                        fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:" + s.toString() + " Operation :Delete Realm");
                                        reply = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Delete Realm", requestId);
                                        try
                                        {
                                                sendReply(aHandler.getConnection(), reply);
                                        }
                                        catch (Exception e)
                                        {
                                                //
                                        }
                                }
                                break;

                        // Reading realm details has no permission check at this level. getRealm
                        // instead uses the event's isAdmin flag to decide whether all connections
                        // or only public ones are returned.
                        case nEventFactory.GET_REALM:
                                getRealm(aHandler.getConnection(), (nGetRealm) aEvent);
                                break;

                        // The boolean returned by parentRealm is not copied into success, so this
                        // branch always reports false to the dispatcher.
                        case nEventFactory.PARENT_REALM:
                                if (localRealm.check(s, nSecureRealm.REALM_MANAGE_REALMS))
                                        this.parentRealm(aHandler.getConnection(), (nParentRealm) aEvent);
                                else
                                {
                                        fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:" + s.toString() + " Operation :Add Parent Realm");
                                        reply = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Add Parent Realm", requestId);
                                        try
                                        {
                                                sendReply(aHandler.getConnection(), reply);
                                        }
                                        catch (Exception e)
                                        {
                                                //
                                        }
                                }
                                break;
                                //See if we are being asked to log off someone...
                        case nEventFactory.DISCONNECT_USER:
                                //Check permissions.
                                if (localRealm.check(s, nSecureRealm.REALM_ADMIN))
                                {
                                        // The request either closes the target connection or, when
                                        // sendRedirection is true, leaves it open and sends that
                                        // client a server redirect.
                                        nDisconnectionRequestEvent disconnect = (nDisconnectionRequestEvent) aEvent;
                                        if (disconnect.sendRedirection() == false)
                                        {
                                                fLogger.log.report(fLogger.sInformative, "nServerEventHandler: Disconnect Event Received, Connection ID " + disconnect.getConnectionID() + " closed");
                                                //Get the list of users and find the one with a matching id.
                                                Iterator iter = cUserRequestManager.getCurrentConnections();
                                                cUserRequestManager u;
                                                // Linear scan over every current connection,
                                                // comparing connection ids. It stops at the first
                                                // match. If no id matches, nothing is closed and the
                                                // requester gets no reply.
                                                while (iter.hasNext())
                                                {
                                                        u = (cUserRequestManager) iter.next();
                                                        if (u.getHandler().getConnection().getID().equals(disconnect.getConnectionID()))
                                                        {
                                                                //We've found it - close it...
                                                                u.getHandler().getConnection().close();
                                                                break;
                                                        }
                                                }
                                        }
                                        else
                                        {
                                                fLogger.log.report(fLogger.sInformative, "nServerEventHandler: Disconnect Event Received for rediretion, Connection ID " + disconnect.getConnectionID() + " sent a server redirection event");
                                                //Get the list of users and find the one with a matching id.
                                                Iterator iter = cUserRequestManager.getCurrentConnections();
                                                cUserRequestManager u;
                                                while (iter.hasNext())
                                                {
                                                        u = (cUserRequestManager) iter.next();
                                                        if (u.getHandler().getConnection().getID().equals(disconnect.getConnectionID()))
                                                        {
                                                                // The redirect carries the realm names from the
                                                                // redirection control. It is written straight onto
                                                                // the target's connection rather than sent as a
                                                                // reply to the requester.
                                                                nServerRedirect serverRedirect = new nServerRedirect();
                                                                serverRedirect.setRNAME(cUserRequestManager.getRedirectionControl().getRedirectionRNAMEs());
                                                                try
                                                                {
                                                                        u.getHandler().getConnection().write(serverRedirect);
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                        // A failed write to the target is only logged. The
                                                                        // requester is not told.
                                                                        fLogger.log.report(fLogger.sFatal, ex);
                                                                }
                                                                break;
                                                        }
                                                }
                                        }
                                }
                                else
                                {
                                        // Disconnecting or redirecting other clients requires
                                        // REALM_ADMIN.
                                        fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY No privilege for attempted operation:" + s.toString() + " Operation :Disconnect client");
                                        reply = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Disconnect client", requestId);
                                        try
                                        {
                                                sendReply(aHandler.getConnection(), reply);
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                        break;
                                }
                                break;


                        // A heartbeat is sent back to the same connection after two fields are
                        // filled in: this connection's outbound queue size, and either the current
                        // server time or -1 when sEnableSystemTime is off.
                        case nEventFactory.CLIENTHEARTBEAT:
                                //Fill in the server details and send the event back.
                                nEvent hb = aEvent;
                                ((nClientHeartBeat)hb).setServerQueueSize((int) aHandler.getConnection().getQueueSize());
                                if (cConstants.sEnableSystemTime)
                                {
                                        ((nClientHeartBeat)hb).setServerTime(System.currentTimeMillis());
                                }
                                else
                                {
                                        ((nClientHeartBeat)hb).setServerTime(-1);
                                }

                                try
                                {
                                        sendReply(aHandler.getConnection(), (nClientHeartBeat) hb);
                                }
                                catch (Exception e)
                                {
                                        fLogger.println(e);
                                }
                                break;
                        // Log subscriptions need REALM_ADMIN. Unlike the other guarded cases, a
                        // caller without it gets no security report and no reply; the request is
                        // simply dropped.
                        case nEventFactory.LOG_MESSAGE:
                                {
                                        //Check security.
                                        if (localRealm.check(s, nSecureRealm.REALM_ADMIN))
                                        {
                                                logEvent(aHandler, (nLogEvent) aEvent);
                                        }
                                }
                                break;
                        // Audit subscriptions follow the same rule as log subscriptions:
                        // REALM_ADMIN is required, and a refusal is silent.
                        case nEventFactory.AUDIT_EVENT:
                                {
                                        //Check security.
                                        if (localRealm.check(s, nSecureRealm.REALM_ADMIN))
                                        {
                                                audit(aHandler, (nAuditEvent) aEvent);
                                        }

                                }
                                break;
                        default:
                                // Reached only for an id that was dispatched here without a case
                                // in the switch. It is reported as fatal, and false is returned.
                                fLogger.log.report(fLogger.sFatal, "nServerEventHandler invoked for event unable to be handled " + aEvent.getId());
                                break;
                }
                return success;
        }

        /**
         * Deletes a realm entry unless it is the local realm or is still in use. Three guards can
         * veto the delete: the realm sits in the local server zone, a user-created join on some
         * channel targets it, or an active cluster's configuration lists it. Each veto replaces
         * the reply with an nRealmInUse exception. The cluster check runs even after an earlier
         * veto, so when several apply, the client sees the message from the last one found. On
         * success the original request is echoed back as the acknowledgement.
         */
        private static boolean delRealm(fBaseConnection conn, nDelRealm aEvent)
        {
                // The request object doubles as the success reply. Every failure path overwrites
                // this with an nExceptionEvent that carries the same request id.
                nSynchronous reply = aEvent;
                boolean success = false;
                // A name the registry does not hold is answered with nRealmNotFound and nothing
                // else is touched.
                if (aTlr.contains_nRealm(aEvent.getName()) == true)
                {
                        //We are not allowed to delete our local realm.
                        if (aTlr.getLocalRealm().equals(aEvent.getName()) == false)
                        {
                                // The log entry and the audit record are written before any guard
                                // runs. The audit trail therefore shows a delete even when a later
                                // guard vetoes it.
                                fLogger.log.report(fLogger.sLog, "nServerEventHandler: ServerEventHandler: Realm deleted : " + aEvent.getName());
                                fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(), aEvent.getName(), fAudit.sRealm, fAudit.sDelete);
                                //Check the zones to see if this realm is part of one of them
                                //If it is then do not allow the delete.
                                boolean okToDelete = true;
                                // The zone is looked up by realm name. Only a zone equal to the
                                // local zone blocks the delete, so a realm that belongs to some
                                // other zone can still be removed.
                                nServerZone zone = aTlr.getServerZoneStore().getRemoteServerZone(aEvent.getName());
                                if (zone != null)
                                {
                                        if (zone.equals(aTlr.getServerZoneStore().getLocalZone()))
                                        {
                                                okToDelete = false;
                                                fLogger.println(fLogger.sFailure, "Realm is part of zone and can not be deleted until it has been removed from the zone");
                                                reply = new nExceptionEvent(nExceptionFactory.nRealmInUse, "Realm is part of zone and can not be deleted until it has been removed from the zone", aEvent.getRequestId());
                                        }
                                }

                                if (okToDelete)
                                {
                                        //Check to make sure the realm isn't in a join
                                        Iterator iter = aTlr.getChannels();
                                        cChannelList chan = null;
                                        while (iter.hasNext())
                                        {
                                                chan = (cChannelList) iter.next();
                                                for (int index = 0; index < chan.getJoins().size(); index++)
                                                {
                                                        nJoinHandler hand = chan.getJoins().elementAt(index);
                                                        if (hand.getDestination().getRealm() != null)
                                                        {
                                                                //Check to see if it is one we created
                                                                if (hand.wasCreatedByInterestManager() == false)
                                                                {
                                                                        if (hand.getDestination().getRealm().getName().equals(aEvent.getName()))
                                                                        {
                                                                                okToDelete = false;
                                                                                fLogger.println(fLogger.sFailure, "Realm is part of a join and can not be deleted until the join is removed");
                                                                                reply = new nExceptionEvent(nExceptionFactory.nRealmInUse, "Realm is part of a join and can not be deleted until the join is removed", aEvent.getRequestId());
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                                //Check to see if it is also part of a cluster.
                                //If it is then clean up requires it to be removed from the cluster config
                                //first.
                                if (nClusterManager.getInstance() != null)
                                {
                                        // The cluster guard is checked only when a cluster manager
                                        // instance exists and is active. Membership is found by
                                        // looking up the realm name in the cluster configuration
                                        // held by the tlr singleton.
                                        if (nClusterManager.getInstance().isActive() == true)
                                        {
                                                //Is the realm to be deleted in the cluster config.
                                                if (tlr.getInstance().getClusterConfig().find(aEvent.getName()) != null)
                                                {
                                                        okToDelete = false;
                                                        fLogger.println(fLogger.sFailure, "Realm is part of cluster and can not be deleted until it has been removed from the cluster");
                                                        reply = new nExceptionEvent(nExceptionFactory.nRealmInUse, "Realm is part of cluster and can not be deleted until it has been removed from the cluster", aEvent.getRequestId());
                                                }
                                        }
                                }

                                //If it is OK to delete then delete.
                                if (okToDelete)
                                {
                                        // The interest manager is told about the removal first. If
                                        // any of the three removals below throws, the rest of that
                                        // block is skipped and the exception is logged, but the
                                        // ACL cleanup, the state save and success = true still
                                        // follow.
                                        nRemoteInterestManager.getInstance().realmRemoved(aEvent.getName());
                                        try
                                        {
                                                aTlr.remove_nRealm(aEvent.getName());
                                                nConnectionManager.getInstance().del(aEvent.getName());
                                                nSecurityManager.getInstance().deletePublicCert(aEvent.getName());
                                        }
                                        catch (Exception e)
                                        {
                                                fLogger.log.report(fLogger.sFatal, e);
                                        }

                                        // Removes the ACL entry for the realm, built from its
                                        // name. For example, realm "east" removes "realm-east@*".
                                        tlr.getInstance().delLocalAclEntry("realm-" + aEvent.getName() + "@*");

                                        // Persists the registry now that the realm, its connection
                                        // manager and its certificate are gone.
                                        nHandler.saveState();
                                        success = true;
                                }
                        }
                        else
                        {
                                // Asking to delete the local realm is answered with the same
                                // nRealmNotFound exception as an unknown name; no separate error
                                // is sent.
                                reply = new nExceptionEvent(nExceptionFactory.nRealmNotFound, aEvent.getName(), aEvent.getRequestId());
                        }

                }
                else
                {
                        reply = new nExceptionEvent(nExceptionFactory.nRealmNotFound, aEvent.getName(), aEvent.getRequestId());
                }
                //Reply to the client command event.
                try
                {
                        // Sends whichever reply survived the steps above. If sending fails, the
                        // connection is closed and the computed result is still returned.
                        sendReply(conn, reply);
                }
                catch (Exception e)
                {
                        //NO big deal
                        conn.close();
                }
                return success;
        }

        /**
         * Subscribes or unsubscribes the requesting handler to the server log and to each plugin
         * log that is present (access, plugin and error). On subscribe, the handler is registered
         * first and then sent every line of the server log history, one report call per line. The
         * plugin logs are subscribed with a true flag. Unsubscribe removes the handler from the
         * same set of logs.
         */
        private static void logEvent(nRequestHandler aHandler, nLogEvent aLogEvent)
        {
                if (aLogEvent.addListener() == true)
                {
                        //Add as a listener.
                        fLogger.log.addListener(aHandler);
                        String[] hist = fLogger.log.getHistory();
                        String msg;
                        for (int index = 0; index < hist.length; index++)
                        {
                                msg = hist[index];
                                aHandler.report(msg);
                        }
                        // Each plugin log may be absent, so each one is null-checked separately,
                        // and a missing one is simply skipped on both subscribe and unsubscribe.
                        if (nPluginManager.getAccessLog() != null)
                        {
                                nPluginManager.getAccessLog().addListener(aHandler, true);
                        }
                        if (nPluginManager.getPluginLog() != null)
                        {
                                nPluginManager.getPluginLog().addListener(aHandler, true);
                        }
                        if (nPluginManager.getErrorLog() != null)
                        {
                                nPluginManager.getErrorLog().addListener(aHandler, true);
                        }
                }
                else
                {
                        //Remove as a listener.
                        fLogger.log.delListener(aHandler);
                        if (nPluginManager.getAccessLog() != null)
                        {
                                nPluginManager.getAccessLog().delListener(aHandler);
                        }
                        if (nPluginManager.getPluginLog() != null)
                        {
                                nPluginManager.getPluginLog().delListener(aHandler);
                        }
                        if (nPluginManager.getErrorLog() != null)
                        {
                                nPluginManager.getErrorLog().delListener(aHandler);
                        }
                }
        }

        /**
         * Audit counterpart of logEvent. On subscribe, the handler is added as an audit listener
         * and then sent each event from either replayAudit or the audit history, chosen by the
         * request's replay flag. Otherwise the handler is removed as an audit listener.
         */
        private static void audit(nRequestHandler aHandler, nAuditEvent aAudit)
        {
                if (aAudit.addListener() == true)
                {
                        //Add as a listener.
                        fAudit.log.addListener(aHandler);
                        fBaseEvent[] hist;
                        // replay picks replayAudit as the source; otherwise the in-memory
                        // getHistory result is sent. Both give arrays of fBaseEvent that are
                        // reported one at a time.
                        if (aAudit.replay() == true)
                        {
                                hist = fAudit.log.replayAudit();
                        }
                        else
                        {
                                hist = fAudit.log.getHistory();
                        }
                        fBaseEvent msg;
                        for (int index = 0; index < hist.length; index++)
                        {
                                msg = hist[index];
                                aHandler.report(msg);
                        }
                }
                else
                {
                        //Remove as a listener.
                        fAudit.log.delListener(aHandler);
                }
        }


        /**
         * Answers three forms of request: one named realm, all realms in the local server zone, or
         * every known realm. Each realm is sent as a fresh nRealm copy, not as the stored
         * nSecureRealm. The copy's connections come from fNetworkIPResolve.translateConnections
         * applied to all of the realm's connections for admin requests, or only its public ones
         * otherwise. The single-realm form always tries to attach the public certificate. The two
         * list forms look it up only for realms that have a mount point.
         */
        private static void getRealm(fBaseConnection aHandler, nGetRealm aEvent)
        {
                if (aEvent.getAll() == false)
                {
                        // Only the single-realm form reads the name. A null lookup result becomes
                        // nRealmNotFound.
                        nSecureRealm localRealm = aTlr.get_nRealm(aEvent.getName());
                        // Any exception in this block, whether from building the copy or from
                        // sending, is treated as a lost connection and closes it.
                        try
                        {
                                nSynchronous reply;
                                if (localRealm != null)
                                {
                                        nRealm localRealmCopy = new nRealm(localRealm.getName(), fNetworkIPResolve.translateConnections(aEvent.isAdmin() ? localRealm
                                                        .getConnections()
                                                        : localRealm.getPublicConnections()));
                                        try
                                        {
                                                // The certificate lookup is wrapped separately and
                                                // catches Throwable. A failure leaves the key null
                                                // instead of failing the whole request.
                                                localRealmCopy.setPublicKey(nSecurityManager.getInstance().getPublicCert(aEvent.getName()));
                                        }
                                        catch (Throwable t)
                                        {
                                                localRealmCopy.setPublicKey(null);
                                        }
                                        if (localRealm.getMountPoint() != null)
                                        {
                                                localRealmCopy.setMountPoint(localRealm.getMountPoint());
                                        }
                                        aEvent.setRealm(localRealmCopy);
                                        // The answer travels back in the request event itself, now
                                        // carrying the realm copy.
                                        reply = (nSynchronous) aEvent;
                                }
                                else
                                {
                                        reply = new nExceptionEvent(nExceptionFactory.nRealmNotFound, aEvent.getName(), aEvent.getRequestId());
                                }
                                //Reply to the client request.
                                sendReply(aHandler, reply);
                        }
                        catch (Exception e)
                        {
                                //Lost connection
                                aHandler.close();
                        }
                }
                else if (aEvent.getZoneRealms() == true)
                {
                        //Return the known realms that are in the local server's zone
                        Vector vec = new Vector();
                        // Zone form: walks every registered realm and keeps only those whose zone,
                        // looked up by name, equals this server's local zone.
                        Iterator iter = aTlr.get_nRealms();
                        nServerZoneStore store = aTlr.getServerZoneStore();
                        while (iter.hasNext())
                        {
                                nSecureRealm localRealm = (nSecureRealm) iter.next();
                                try
                                {
                                        // Realms with no zone entry are left out. A realm whose
                                        // copy or certificate lookup throws is dropped on its own,
                                        // and the others are still returned.
                                        nServerZone zone = store.getRemoteServerZone(localRealm.getName());
                                        if (zone != null)
                                        {
                                                //Check to see if this is in a zone that the server is a member of
                                                if (zone.equals(store.getLocalZone()))
                                                {
                                                        nRealm localRealmCopy = new nRealm(localRealm.getName(), fNetworkIPResolve.translateConnections(aEvent.isAdmin() ? localRealm
                                                                        .getConnections()
                                                                        : localRealm.getPublicConnections()));
                                                        if (localRealm.getMountPoint() != null)
                                                        {
                                                                localRealmCopy.setMountPoint(localRealm.getMountPoint());
                                                                localRealmCopy.setPublicKey(nSecurityManager.getInstance().getPublicCert(localRealm.getName()));
                                                        }
                                                        vec.add(localRealmCopy);
                                                }
                                        }

                                }
                                catch (Exception localException)
                                {
                                        //We do not want one bad one to ruin the entire set
                                }
                        }
                        // The realm list is set even when empty, so a server with no matching
                        // realms sends back an empty vector rather than an error.
                        aEvent.setRealms(vec);
                        //Now Reply 
                        try
                        {
                                sendReply(aHandler, aEvent);
                        }
                        catch (Exception e)
                        {
                                aHandler.close();
                        }
                }
                else
                {
                        // Full form: the same copy rules as above, applied to every registered
                        // realm with no zone filter.
                        Vector vec = new Vector();
                        Iterator iter = aTlr.get_nRealms();
                        while (iter.hasNext())
                        {
                                nSecureRealm localRealm = (nSecureRealm) iter.next();
                                try
                                {
                                        nRealm localRealmCopy = new nRealm(localRealm.getName(), fNetworkIPResolve.translateConnections(aEvent.isAdmin() ? localRealm
                                                        .getConnections()
                                                        : localRealm.getPublicConnections()));
                                        if (localRealm.getMountPoint() != null)
                                        {
                                                localRealmCopy.setMountPoint(localRealm.getMountPoint());
                                                localRealmCopy.setPublicKey(nSecurityManager.getInstance().getPublicCert(localRealm.getName()));
                                        }
                                        vec.add(localRealmCopy);
                                }
                                catch (Exception localException)
                                {
                                        //We do not want one bad one to ruin the entire set
                                }
                        }

                        aEvent.setRealms(vec);
                        //Now Reply
                        try
                        {
                                sendReply(aHandler, aEvent);
                        }
                        catch (Exception e)
                        {
                                //Lost connection
                                aHandler.close();
                        }
                }
        }


        /**
         * Registers a realm described by the client. A name already in the registry is refused
         * with nRealmAlreadyBound. When the realm has a non-empty mount point,
         * nNameSpaceRules.translate is consulted. If that yields a realm, the client is sent a
         * redirect to it and nothing is added; otherwise the mount point must not clash with any
         * channel name. On success the realm is stored, its public certificate is saved, a
         * connection manager is created for it, state is saved, and the request is echoed back.
         */
        private boolean addRealm(fBaseConnection conn, nAddRealm aEvent)
        {
                nSecureRealm realm;
                nSynchronous reply;
                boolean success = false;
                //Extract the details from the realm and construct a local realm object.
                nRealm r = aEvent.getRealm();
                // The constructor shown takes only name and connections, so the mount point is
                // copied afterwards. This object is used for the checks; a second one is built
                // later for storage.
                realm = new nSecureRealm(r.getName(), r.getConnections());
                if (r.getMountPoint() != null)
                {
                        realm.setMountPoint(r.getMountPoint());
                }
                //Check to see that the realm does not already exist - shouldn't happen
                    //as the handshake should have caught it
                    String mountPoint = r.getMountPoint();
                // The existence check comes before any namespace work, so a duplicate name is
                // rejected even if its mount point would have caused a redirect.
                if (aTlr.contains_nRealm(realm.getName()) == false)
                {
                        // A null or empty mount point skips the namespace checks. An empty string
                        // is still non-null, though, so such a realm takes the mount-point branch
                        // when it is stored below.
                        if (mountPoint != null && mountPoint.length() > 0)
                        {
                                nSecureRealm realm2 = nNameSpaceRules.translate(realm, aTlr.get_nRealms());
                                //Extract the realm that this is to be moved to and setup a new
                                //realm object to use for concatenating.
                                nRealm newRealm = null;
                                // If translate returns null, the dereference throws and the
                                // exception is swallowed. newRealm then stays null, and the method
                                // goes on to the channel conflict check.
                                try
                                {
                                        newRealm = new nRealm(realm2.getName(), realm2.getConnections());
                                        newRealm.setMountPoint(realm2.getMountPoint());
                                }
                                catch (Exception localException)
                                {
                                }
                                //If a realm was returned then that is the one to be redirected to
                                //so send a server redirect
                                if (newRealm != null)
                                {
                                        //Send a redirect, closing the connection if that fails
                                        try
                                        {
                                                // A redirect ends the request: the realm is not
                                                // added and false is returned. If the redirect
                                                // cannot be sent, the connection is closed.
                                                sendRedirect(conn, newRealm, aEvent.getRequestId(), realm.getMountPoint());
                                        }
                                        catch (Exception localException1)
                                        {
                                                conn.close();
                                        }
                                        return success;
                                }
                                //Check to make sure we will live with this one in the name space
                            String[] channels = new String[aTlr.get_channelSize()];
                            // Fills one array slot per channel the iterator yields. The count from
                            // get_channelSize must match the number of channels returned here.
                            Iterator it = aTlr.getChannels();
                            //Extract just the names of the channels, that is all we need
                            int channelcnt = 0;
                            Object chan;
                            while (it.hasNext())
                            {
                                    chan = it.next();
                                channels[channelcnt] = ((nChannelList) chan).getName();
                                channelcnt++;
                            }
                            //Ok, now that we have the name of all the channels check to see that
                            //there is not a conflict.
                            if (nNameSpaceRules.isValid(realm.getMountPoint(), channels) == false)
                            {
                                    //Error object already exists with this name.
                                    fLogger.log.report(fLogger.sFailure, "nServerEventHandler:  Error : " + realm.getName() + " name space conflict");
                                    // A namespace conflict is audited as a realm failure and
                                    // answered with nNameSpaceConfict. Nothing is added, and false
                                    // is returned.
                                    fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(), realm.getName(), fAudit.sRealmFailure, fAudit.sCreate);
                                    reply = new nExceptionEvent(nExceptionFactory.nNameSpaceConfict, realm.getName(), aEvent.getRequestId());
                                    //Reply to the client request.
                                    try
                                    {
                                            sendReply(conn, reply);
                                    }
                                    catch (Exception e)
                                    {
                                            //NO big deal
                                            conn.close();
                                    }
                                    return success;
                            }
                        }
                        //Ok, it is safe to add the realm
                    nSecureRealm realmToAdd = new nSecureRealm(realm.getName(), realm.getConnections());
                    // Only realms without a mount point can record the cluster they came from.
                    // getJoinRealmName later uses that remote cluster name, instead of the realm
                    // name, inside join keys.
                    if (realm.getMountPoint() == null)
                    {
                            if(aEvent.getSourceRealm() != null)
                            {
                                realmToAdd.setRemoteClusterName(aEvent.getSourceRealm());
                            }
                            aTlr.add_nRealm(realm.getName(), realmToAdd);
                    }
                    else
                    {
                            realmToAdd.setMountPoint(realm.getMountPoint());
                            aTlr.add_nRealm(realm.getName(), realmToAdd);
                    }
                    try
                    {
                            //Store the public key
                        nSecurityManager.getInstance().storePublicCert(aEvent.getRealm().getPublicKey(), aEvent.getRealm().getName());
                    }
                    catch (Exception e)
                    {
                            //ignore any exception
                        fLogger.println(fLogger.sFatal, e);
                    }

                    //Add a connection manager
                        nConnectionManager.getInstance().add(aEvent.getRealm().getName());
                    //Save the state.
                        nHandler.saveState();
                    // success is set after the save, so a realm is reported as added only once the
                    // registry change has been persisted.
                    success = true;
                    fLogger.log.report(fLogger.sInformative, "nServerEventHandler: Added realm " + realm.getName() + " at mount point " + realm.getMountPoint());
                    fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(), realm.getName(), fAudit.sRealm, fAudit.sCreate);
                }
                else
                {
                        //Error object already exists with this name.
                        fLogger.log.report(fLogger.sFailure, "nServerEventHandler:  Error : " + realm.getName() + " is already bound");
                        // A realm that is already bound is audited as a creation failure before
                        // the exception reply is sent.
                        fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(), realm.getName(), fAudit.sRealmFailure, fAudit.sCreate);
                        reply = new nExceptionEvent(nExceptionFactory.nRealmAlreadyBound, realm.getName(), aEvent.getRequestId());
                        //Reply to the client request.
                        try
                        {
                                sendReply(conn, reply);
                        }
                        catch (Exception e)
                        {
                                //NO big deal
                                conn.close();
                        }
                        return success;
                }


                //Return directly...
                try
                {
                        // The original request is echoed back as the acknowledgement, just as
                        // delRealm and addJoin do on success.
                        sendReply(conn, aEvent);
                }
                catch (Exception e)
                {
                        //NO big deal
                        conn.close();
                }


                return success;
        }

        /**
         * Establishes a realm as this server's parent. A non-empty old parent name is first
         * removed from the registry. The stored parent name is then overwritten only when none is
         * set (null or empty) or an old parent was named. For example, with a current parent "A"
         * and no oldParent, a new parent "B" is added as a realm but "A" stays the configured
         * parent. The realm itself is added only if its name is not registered yet. Always returns
         * true.
         */
        private boolean parentRealm(fBaseConnection conn, nParentRealm aEvent)
        {
                //First off, do we have an old parent to delete.
                String oName = aEvent.getOldParent();
                if (oName != null)
                {
                        if (oName.length() > 0)
                        {
                                fLogger.log.report(fLogger.sInformative, "Parent Realm: Removing old Parent : " + oName);
                                aTlr.remove_nRealm(oName);
                        }
                        else
                        {
                                // An empty old-parent string is turned into null, so it counts as
                                // "no old parent" in the overwrite test below.
                                oName = null;
                        }
                }
                //Now reset the new parent
                fLogger.log.report(fLogger.sInformative, "Parent Realm: Establishing Parent as: " + aEvent.getRealm().getName());
                convertIPAddress(aEvent.getRealm().getConnections(), conn);

                String cur = aTlr.getParentRealm();
                if (cur != null)
                {
                        if (cur.length() == 0)
                        {
                                cur = null;
                        }
                }
                // Worked cases: if cur is null, the parent is set. If cur is "A" and oName is "A",
                // the parent is replaced. If cur is "A" and oName is null, the parent is left as
                // it is.
                if (cur == null || oName != null)
                {
                        aTlr.setParentRealm(aEvent.getRealm().getName());
                }
                if (aTlr.contains_nRealm(aEvent.getRealm().getName()) == false)
                {
                        nSecureRealm parentRealm = new nSecureRealm(aEvent.getRealm().getName(), aEvent.getRealm().getConnections());
                        parentRealm.setMountPoint(aEvent.getRealm().getMountPoint());
                        aTlr.add_nRealm(aEvent.getRealm().getName(), parentRealm);

                        // Logs the configured parent name. Under the overwrite rule above, this
                        // can differ from the realm that was just added.
                        fLogger.log.report(fLogger.sWarning, "Parent Realm: " + aTlr.getParentRealm() + " Added to configuration");
                }
                // Audited as a realm creation even when the realm was already registered and
                // nothing was added.
                fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(), aEvent.getRealm().getName(), fAudit.sRealm, fAudit.sCreate);
                //Save the state.
                nHandler.saveState();
                return true;
        }

        /**
         * Builds the registry key for a join as channel:destinationName@realm. For example,
         * channel "orders" joined to "archive" on realm "east" gives "orders:archive@east".
         * addJoin and delJoin both use this key, so it must come out the same for the same channel
         * and destination. translate is called on the destination before its name is read; its
         * return value is not used.
         */
        private static String createJoinKey(cChannelList aChan, nChannelAttributes aDestination)
        {
                nNameSpaceRules.translate(aDestination, aTlr.get_nRealms());
                StringBuilder key = new StringBuilder();
                key.append(aChan.getName());
                key.append(":");
                key.append(aDestination.getName());
                key.append("@");
                key.append(getJoinRealmName(aChan, aDestination));
                return key.toString();
        }

        /**
         * Chooses the realm part of a join key. It is the destination's realm when one is set,
         * otherwise the local realm when both the source channel and the destination are cluster
         * wide. If the chosen realm has a non-empty remote cluster name, that name replaces it, so
         * joins to realms added from the same cluster share one suffix. The chosen name must be
         * registered, because the lookup result is dereferenced without a null check.
         */
        private static String getJoinRealmName(cChannelList aChan, nChannelAttributes aDestination)
        {
                String joinRealm = null;
                if (aDestination.getRealm() != null)
                {
                        joinRealm = aDestination.getRealm().getName();
                }
                else
                {
                        if (aChan.getAttributes().isClusterWide() == true && aDestination.isClusterWide() == true)
                        {
                                joinRealm = aTlr.getLocalRealm();
                        }
                }
                // For example, destination realm "node2" with remote cluster name "clusterB" gives
                // "clusterB". With an empty or null remote cluster name, "node2" is kept.
                nSecureRealm localRealm = aTlr.get_nRealm(joinRealm);
                if (localRealm.getRemoteClusterName() != null)
                {
                        if (localRealm.getRemoteClusterName().length() > 0)
                        {
                                joinRealm = localRealm.getRemoteClusterName();
                        }
                }
                return joinRealm;
        }

        /**
         * Removes a join by rebuilding its key and trying up to three lookups. The first is the
         * key from createJoinKey. The second, for cluster-wide destinations, is channel:dest@
         * followed by the destination realm's remote cluster name. The third is channel:dest@
         * followed by the parent realm. A join that is found is removed from the global join map,
         * then from its channel, then destroyed, and state is saved. conn may be null; in that
         * case no audit entry or reply is made.
         */
        public static boolean delJoin(fBaseConnection conn, nDelJoin aEvent)
        {
                nSynchronous reply = aEvent;
                boolean success = false;
                // Every step up to the reply sits inside a catch of Throwable. Any failure while
                // resolving the channel, destination or key is answered as nChannelNotFound rather
                // than propagating.
                try
                {
                        cChannelList chan = aTlr.get_nChannel(aEvent.getChannelAttributesId());
                        nChannelAttributes destination = null;
                        if (chan != null)
                        {
                                // A destination given as a plain name is turned into fresh
                                // attributes. If setName fails, the failure is ignored and the
                                // attributes are left without that name.
                                if (aEvent.getDestination() != null)
                                {
                                        destination = new nChannelAttributes();
                                        try
                                        {
                                                destination.setName(aEvent.getDestination());
                                        }
                                        catch (Exception e)
                                        {
                                                //Should have checked sooner at the GUI
                                        }
                                }
                                else
                                {
                                        destination = aEvent.getDestinationAttributes();
                                }
                                String joinName = createJoinKey(chan, destination);
                                fLogger.log.report(fLogger.sWarning, "nDelJoin: Removing join from " + chan.getName() + " to " + destination.getFullName());
                                nJoinHandler hand = aTlr.getJoin(joinName);
                                if (hand == null)
                                {
                                        // This second lookup reads the event's destination
                                        // attributes, not the ones built from the name above. If
                                        // those are null, the exception is caught by the outer
                                        // handler and answered as channel not found.
                                        if (aEvent.getDestinationAttributes().isClusterWide() == true)
                                        {
                                                //Might already be an existing join for this cluster
                                                //under the remote cluster name
                                                nClusterManager.getInstance().isMember(destination.getRealm().getName());
                                                nSecureRealm localRealm = aTlr.get_nRealm(destination.getRealm().getName());
                                                // For example, channel "orders", destination
                                                // "archive" and remote cluster name "clusterB" give
                                                // "orders:archive@clusterB".
                                                joinName = chan.getName() + ":" + destination.getName() + "@" + localRealm.getRemoteClusterName();
                                                hand = aTlr.getJoin(joinName);
                                        }
                                }

                                if (hand == null)
                                {
                                        //Maybe this is local and the parent has connected back and
                                        //created the join itself.
                                        joinName = chan.getName() + ":" + destination.getName() + "@" + aTlr.getParentRealm();
                                        hand = aTlr.getJoin(joinName);
                                }
                                //Check to see if the hand is null - if it is
                                //then we have an issue.
                                if (hand != null)
                                {
                                        if (conn != null)
                                        {
                                                fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(), chan.getName() + " to " + aEvent.getDestination(), fAudit.sJoin, fAudit.sDelete);
                                        }
                                        //The following block of code will NOT allow a join to be deleted if it was
                                        //not created by the interest manager and the request is comming from an
                                        //interest manager connection.
                                        if (aEvent.isRequestFromInterestManager() == true)
                                        {
                                                // Returns before the removal and before any reply,
                                                // so the interest manager gets no response when it
                                                // asks to delete a join it did not create.
                                                if (hand.wasCreatedByInterestManager() == false)
                                                {
                                                        return success;
                                                }
                                        }
                                        //First remove from the cmpLocal map.
                                        aTlr.removeJoin(joinName);
                                        //Now remove from the list.
                                        chan.removeJoin(hand);
                                        //Now destroy the handler.
                                        hand.destroy();
                                        // Saved only after all three removals, so the persisted
                                        // state never still holds a join that has already been
                                        // destroyed.
                                        nHandler.saveState();
                                        success = true;
                                }
                                else
                                {
                                        // No key matched. The client gets nChannelNotFound, and
                                        // the last key tried is logged.
                                        reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "nDelJoin", aEvent.getRequestId());
                                        fLogger.log.report(fLogger.sWarning, "nDelJoin: Unable to locate " + joinName);
                                }
                        }
                        else
                        {
                                reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "nDelJoin", aEvent.getRequestId());
                        }
                }
                catch (Throwable th)
                {
                        //The join could not be resolved, reply with an exception
                        reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "nDelJoin", aEvent.getRequestId());
                }

                //Reply to the client command event.
                try
                {
                        // A null conn means the call came from inside the server, so the result is
                        // only returned and not sent.
                        if (conn != null)
                        {
                                sendReply(conn, reply);
                        }
                }
                catch (Exception e)
                {
                        //NO big deal
                        conn.close();
                }
                return success;
        }


        /**
         * Creates a join from a channel to a destination. Any selector is validated first by
         * parsing it with MessageFilter and calling createFilter. Under the channel's monitor, the
         * method looks for an existing join with the same key. If one exists, it is re-flagged
         * with this request's interest-manager origin, the remote interest manager is notified,
         * and the client receives nDuplicateJoin. Otherwise a new join handler is built,
         * registered on the channel and in the global map, and state is saved. Returns true only
         * when a new join was added.
         */
        public static boolean addJoin(fBaseConnection conn, nAddJoin aEvent)
        {
                nSynchronous reply = null;
                //Get the channel referenced
                nChannelAttributes destination = aEvent.getDestination();
                cChannelList chan = aTlr.get_nChannel(aEvent.getChannelAttributesId());
                boolean success = false;

                String selector = aEvent.getSelector();
                if (chan != null)
                {
                        nChannelAttributes localChanAttrs = chan.getAttributes();
                        // Null and empty selectors skip validation. A selector that fails to parse
                        // or to create a filter sets an nSelectorParser reply, and that blocks the
                        // join.
                        if (selector != null && selector.length() > 0)
                        {
                                try
                                {
                                        MessageFilter m = new MessageFilter(selector);
                                        //Now that parsing works, lets run it through create to see if the selector is valid
                                        m.createFilter(); 
                                }
                                catch (Exception e)
                                {
                                        fLogger.println("Invalid selector specified in join request, Selector:" + selector + " Exception" + ":" + e.getMessage());
                                        fLogger.println(e);
                                        reply = new nExceptionEvent(nExceptionFactory.nSelectorParser, "Selector Exception" + e.getMessage(),
                                                        aEvent.getRequestId());
                                }
                        }
                        if (reply == null)
                        {
                                // Holding the channel's monitor makes the duplicate check and
                                // chan.addJoin one step for concurrent addJoin calls on the same
                                // channel, so two requests cannot both add the same key.
                                synchronized (chan)
                                {
                                        boolean foundFlag = false;
                                        nJoinHandler handler;
                                        String key = createJoinKey(chan, destination);
                                        Vector joins = chan.getJoins();
                                        for (int index = 0; index < joins.size(); index++)
                                        {
                                                handler = (nJoinHandler) joins.elementAt(index);
                                                // A match on the key counts as a duplicate whatever
                                                // the selector, hop count or other options of the
                                                // new request. This is because the key holds only
                                                // channel, destination name and realm.
                                                if (handler.getKey().equals(key))
                                                {
                                                        foundFlag = true;
                                                        //We need to tell it was created by the interest
                                                        //manager and send an added message
                                                        handler.setCreatedByInterestManager(aEvent.isRequestFromInterestManager());
                                                        // The existing join is still reported to the
                                                        // interest manager, even though the client is then
                                                        // answered with nDuplicateJoin.
                                                        nRemoteInterestManager.getInstance().joinAdded(handler, aEvent);
                                                        break;
                                                }
                                        }
                                        // Resolved after the duplicate scan because it is needed
                                        // to decide between a local and a remote join, and for the
                                        // log and audit text.
                                        String destinationRealm = getJoinRealmName(chan, destination);
                                        if (foundFlag == false)
                                        {
                                                nJoinHandler h;
                                                //If it is local then create the join locally
                                                if (aTlr.getLocalRealm().equalsIgnoreCase(destinationRealm))
                                                {
                                                        // A local join links the source channel directly to
                                                        // the destination channel, looked up by its unique
                                                        // id, and carries the selector, hop count, routing,
                                                        // purge and archival options from the request.
                                                        cChannelList joinChan = aTlr.get_nChannel(destination.getUniqueId());
                                                        //Create a local join then
                                                        h = new nLocalQueueJoinEventHandler(key, chan, joinChan, aEvent.getSelector(), aEvent.getHopCount(),
                                                                        aEvent.canRoute(),aEvent.allowPurge(), aEvent.isArchival());
                                                }
                                                else
                                                {
                                                        //Use a cluster join when the remote realm is not a member of our cluster and both ends are cluster wide
                                                        boolean remoteNodeNotClustered = (nClusterManager.isStarted() && !nClusterManager.getInstance().isMember(destinationRealm));
                                                        boolean thisRealmClustered = chan.getAttributes().isClusterWide() && destination.isClusterWide();
                                                        boolean useClusterJoin = (remoteNodeNotClustered && thisRealmClustered);
                                                        
                                                        if (useClusterJoin)
                                                        {
                                                                // Both remote join types are given one past the
                                                                // channel's last event id. For example, a last id of
                                                                // 41 passes 42.
                                                                h = new nRemoteClusterJoinEventHandler(key, chan.getLastEID() + 1, localChanAttrs, destination, aEvent);
                                                        }
                                                        else
                                                        {
                                                                // Basic remote join
                                                                h = new nRemoteJoinEventHandler(key, chan.getLastEID() + 1, localChanAttrs, destination, aEvent);
                                                        }
                                                        
                                                        //Set the created by flag
                                                    h.setCreatedByInterestManager(aEvent.isRequestFromInterestManager());
                                                }
                                                //We are adding a new join
                                                chan.addJoin(h);
                                                // The join is registered in both places delJoin
                                                // removes it from: the channel's join list and the
                                                // global join map under its key.
                                                aTlr.addJoin(h);
                                                success = true;
                                                reply = aEvent;
                                                fLogger.log.report(fLogger.sLog, "nServerEventHandler: Added join from " + chan.getName() + " to " + destinationRealm + ":"
                                                                + destination.getName() + " with filter " + aEvent.getSelector());
                                                if (conn != null)
                                                {
                                                        fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(),
                                                                        chan.getName() + " to " + destinationRealm + ":" + destination.getName(), fAudit.sJoin,
                                                                        fAudit.sCreate);
                                                }
                                                // Persisted while still holding the channel's
                                                // monitor, so the saved state includes the new join
                                                // before another addJoin on this channel can run.
                                                nHandler.saveState();
                                        }
                                        else
                                        {
                                                fLogger.log.report(fLogger.sLog, "nServerEventHandler: Join already exists " + chan.getName() + " to " + destinationRealm + ":" + destination.getName());
                                                if (conn != null)
                                                {
                                                        fAudit.log.audit(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(),
                                                                        chan.getName() + " to " + destinationRealm + ":" + destination.getName(), fAudit.sJoinFailure,
                                                                        fAudit.sCreate);
                                                }
                                                // The duplicate reply carries the join key as its
                                                // detail, for example "orders:archive@east".
                                                reply = new nExceptionEvent(nExceptionFactory.nDuplicateJoin, key, aEvent.getRequestId());
                                        }
                                }
                        }
                }
                else
                {
                        //Nothing found allow close to do the rest
                        reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "addJoin", aEvent.getRequestId());
                        // A missing channel with no connection can only be logged, because there
                        // is nowhere to send the exception.
                        if (conn == null)
                        {
                                fLogger.println(fLogger.sFailure, "Join channel not found");
                        }
                }
                //Reply to the client command event.
                try
                {
                        if (conn != null)
                        {
                                sendReply(conn, reply);
                        }
                }
                catch (Exception e)
                {
                        //NO big deal
                        conn.close();
                }
                return success;

        }

        private static void convertIPAddress(Vector connections, fBaseConnection conn)
        {
                if (conn instanceof fConnection)
                {
                        fConnection fc = (fConnection) conn;
                        if (connections.size() > 0)
                        {
                                // If the lookup below throws, a warning is logged and this
                                // unresolved host string is used as the replacement.
                                String hostAddr = fc.getConnectionDetails().getHost();

                                try
                                {
                                        // getHostName does a reverse lookup on the address. If no
                                        // name is found, it returns the address text instead of
                                        // throwing.
                                        hostAddr = InetAddress.getByName(hostAddr).getHostName();
                                }
                                catch (Exception e)
                                {
                                        fLogger.log.report(fLogger.sWarning, e);
                                }
                                Vector newList = new Vector();
                                fConnectionDetails temp = null;
                                fConnectionDetails newTemp = null;
                                for (int i = 0; i < connections.size(); i++)
                                {
                                        temp = (fConnectionDetails) connections.elementAt(i);
                                        if (temp.getHost().equalsIgnoreCase("0.0.0.0") == true)
                                        {
                                                newTemp = new fConnectionDetails(temp.getType(), hostAddr, temp.getPort(), temp.getFile());
                                                fLogger.log.report(fLogger.sInformative, "Parent Realm: Setting connection details to " + newTemp.toString());
                                                newList.add(newTemp);
                                        }
                                        else
                                        {
                                                fLogger.log.report(fLogger.sInformative, "Parent Realm: Setting connection details to " + temp.toString());
                                                newList.add(temp);
                                        }
                                }
                                // Clearing and refilling the same vector, rather than returning a
                                // new one, is what lets the caller see the rewritten entries
                                // through the reference it passed in.
                                connections.removeAllElements();
                                for (int i = 0; i < newList.size(); i++)
                                {
                                        connections.add(newList.elementAt(i));
                                }
                        }
                }
                else
                {
                        if (connections.size() > 0)
                        {
                                // Used as the replacement host if the local host name cannot be
                                // read.
                                String hostAddr = "localhost";
                                try
                                {
                                        hostAddr = InetAddress.getLocalHost().getHostName();
                                }
                                catch (Exception e)
                                {
                                        //NO big deal
                                }

                                Vector newList = new Vector();
                                fConnectionDetails temp = null;
                                fConnectionDetails newTemp = null;
                                for (int i = 0; i < connections.size(); i++)
                                {
                                        temp = (fConnectionDetails) connections.elementAt(i);
                                        if (temp.getHost().equalsIgnoreCase("0.0.0.0") == true)
                                        {
                                                newTemp = new fConnectionDetails(temp.getType(), hostAddr, temp.getPort(), temp.getFile());
                                                fLogger.log.report(fLogger.sInformative, "Parent Realm: Setting connection details to " + newTemp.toString());
                                                newList.add(newTemp);
                                        }
                                        else
                                        {
                                                fLogger.log.report(fLogger.sInformative, "Parent Realm: Setting connection details to " + temp.toString());
                                                newList.add(temp);
                                        }
                                }
                                // Copied back into the caller's vector the same way as in the
                                // fConnection branch, keeping the order of the entries.
                                connections.removeAllElements();
                                for (int i = 0; i < newList.size(); i++)
                                {
                                        connections.add(newList.elementAt(i));
                                }
                        }
                }
        }

}

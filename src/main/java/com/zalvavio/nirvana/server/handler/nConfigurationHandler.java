/*
 * Serves the admin requests to read and change the server configuration. handleEvent first
 * requires the connection's subject to pass the local realm's admin check and then its
 * configuration check, and replies with an nSecurity event when either check fails. A get copies
 * every group known to fConfigManager into the event, sends it back and registers the requesting
 * handler for later updates. A set applies each received group to fConfigManager, echoes the event
 * to the sender and pushes a copy to every other handler in cUserRequestHandler's update list,
 * pruning and closing those whose send fails.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

import java.util.Iterator;
import java.util.Vector;

/**
 * This handler class deals with the following command messages.
 * <ul>
 * <li> 52 - nConfiguration - Get Configuration Event (ADMIN)</li>
 * <li> 53 - nConfiguration - Set Configuration Event (ADMIN)</li>
 * </ul>
 */
public class nConfigurationHandler extends nHandler
{
    /**
     * Realm node used for the admin check; it is null until the first handleEvent call fills it in
     * from aTlr, and is then reused for later events.
     */
    private nSecureRealm myRealm = null;

    /**
     * Register this handler for the set (53) and get (52) configuration events
     * 
     * @param myDispatcher the dispatcher to register the event against
     */
    public void registerForEvents(nEventDispatcher myDispatcher)
    {
        nConstants.logger.debug("Registering Configuration event handler");
        myDispatcher.addEventHandler(nEventFactory.SET_CONFIG, this, "Setting of configuration");
        myDispatcher.addEventHandler(nEventFactory.REQUEST_CONFIG, this, "Request the current configuration");
    }

    /**
     * Handles the single {@link com.zalvavio.nirvana.nAdmin.events.nConfiguration} <br>
     * 
     * @param aHandler the client connection that originated the request
     * @param evt an {@link com.zalvavio.nirvana.base.events.nEvent} representing request
     * @return true if the event was handled correctly
     */
    public boolean handleEvent(nRequestHandler aHandler, nEvent evt, long timeout)
    {
        fBaseConnection conn = aHandler.getConnection();
        boolean sendok = false;

        fSubject pendingSub = conn.getSubject();

        if (myRealm == null)
        {
            myRealm = aTlr.getLocalRealmNode();
        }

        // Stays 0 for events that are not nSynchronous; it is only passed into the nSecurity
        // denial replies.
        int reqId = 0;
        if (evt instanceof nSynchronous)
        {
            reqId = ((nSynchronous) evt).getRequestId();
        }
        // check the subject.

        if (myRealm.check(pendingSub, nSecureRealm.REALM_ADMIN))
        {
            // An event that passes the admin check but is not an nConfiguration falls through with
            // no reply and a false result.
            if (evt instanceof nConfiguration)
            {
                nConfiguration config = (nConfiguration) evt;
                switch (evt.getId())
                {
                    case nEventFactory.REQUEST_CONFIG:
                        // Admin rights alone are not enough: reading the configuration also needs
                        // the configuration permission.
                        if (aTlr.getLocalRealmNode().check(pendingSub, nSecureRealm.REALM_CONFIGURATION))
                        {
                            requestConfig(conn, config, pendingSub, aHandler);
                        }
                        else
                        {
                            // Any failure while sending the denial is ignored; if sendReply
                            // throws, the log line after it is skipped as well.
                            try
                            {
                                sendReply(conn, new nSecurity("Not authorized for attempted operation", reqId));
                                nConstants.logger.log("Not authorized for attempted operation: SetConfiguration :" + pendingSub.toString());
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        break;
                    case nEventFactory.SET_CONFIG:
                        if (aTlr.getLocalRealmNode().check(pendingSub, nSecureRealm.REALM_CONFIGURATION))
                        {
                            sendok = setConfig(conn, config, pendingSub);
                        }
                        else
                        {
                            try
                            {
                                sendReply(conn, new nSecurity("Not authorized for attempted operation", reqId));
                                nConstants.logger.log("Not authorized for attempted operation: SetConfiguration :" + pendingSub.toString());
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        break;
                    // An unexpected event id is only logged; the client gets no reply.
                    default:
                        nConstants.logger.fatal("nConfigurationHandler invoked for event unable to be handled " + evt.getId());
                        break;
                }
            }
        }
        else
        // no permission
        {
            // The denial is both logged and sent to the client, with the subject's text embedded
            // in the message.
            nConstants.logger.log("nConfigurationHandler: SECURITY: No privilege for attempted operation:" + pendingSub.toString() + " not authorized for any Realm Admin functions");

            nSecurity sec = new nSecurity("SECURITY: No privilege for attempted operation:" + pendingSub.toString() + " not authorized for any Realm Admin functions", reqId);

            try
            {
                sendReply(conn, sec);
            }
            catch (Exception ex)
            {
            }
        }

        return sendok;
    }

    private void requestConfig(fBaseConnection conn, nConfiguration aConfiguration, fSubject pendingSub, nRequestHandler aHandler)
    {
        nConstants.logger.info("Requested configuration : " + pendingSub.toString());
        // The groups are copied into a Vector because that is the type setConfigObjects takes.
        Iterator<fConfigObject> groups = com.zalvavio.foundation.configuration.fConfigManager.getGroups();
        Vector<fConfigObject> conf = new Vector<fConfigObject>();
        while (groups.hasNext())
        {
            conf.addElement(groups.next());
        }
        try
        {
            aConfiguration.setConfigObjects(conf);
            sendReply(conn, aConfiguration);
            // Registration happens only after the reply is sent, so a handler whose send fails is
            // never added to the update list; any exception here closes the requesting connection
            // instead.
            aHandler.registerForConfigUpdates();
        }
        catch (Exception e)
        {
            conn.close();
        }
    }

    private boolean setConfig(fBaseConnection conn, nConfiguration config, fSubject pendingSub)
    {
        nConstants.logger.info("Setting configuration : " + pendingSub.toString());
        Vector<fConfigObject> groups = config.getConfigObjects();
        // Each group is applied separately: a failing group is logged, the rest are still applied,
        // and the reply below is sent regardless.
        for (int i = 0; i < groups.size(); i++)
        {
            try
            {
                com.zalvavio.foundation.configuration.fConfigManager.updateGroupConfig(groups.elementAt(i), true);
            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
            }
        }
        try
        {
            // The sender gets its own event back first; if that send throws, the broadcast is
            // skipped and the catch below closes the connection.
            sendReply(conn, config);
            com.zalvavio.foundation.collections.Vector registeredForUpdates = cUserRequestHandler.getRegisteredConfigUpdates();
            if (registeredForUpdates.size() > 0)
            {
                // A new event with id 53, the Set Configuration id, carries the received groups
                // with request id -1 rather than the sender's id.
                nConfiguration nc = new nConfiguration(53, config.getConfigObjects());
                nc.setRequestId(-1);
                // the index only advances on success, as a failed handler is removed from the list
                for (int i = 0; i < registeredForUpdates.size();)
                {
                    // With handlers [A, B, C] where B's send fails: A is sent and i becomes 1, B
                    // is removed leaving [A, C] with i still 1, then C is sent and i becomes 2,
                    // ending the loop.
                    nRequestHandler rh = (nRequestHandler) registeredForUpdates.elementAt(i);

                    try
                    {
                        // The sender is skipped because it already received the echo above.
                        if (rh.getConnection() != conn)
                        {
                            sendReply(rh.getConnection(), nc);
                        }
                        i++;
                    }
                    catch (Exception e)
                    {
                        registeredForUpdates.remove(i);
                        // The handler is dropped from the list before its connection is closed, so
                        // it gets no further updates.
                        rh.getConnection().close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            conn.close();
        }
        return false;
    }
}

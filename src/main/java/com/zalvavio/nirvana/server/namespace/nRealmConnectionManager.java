/*
 * Keeps the interrealm namespace links of this server and exchanges realm descriptions over them.
 * A single shared instance, reached through getInstance, monitors the Namespace channel; process
 * passes each incoming nRealmMap event to handleUpdatdRealm, which merges the received realms into
 * the tlr realm registry. When a realm connects, connected rewrites wildcard hosts in its
 * connection details, may open a connection back to it, and schedules an AutoUpdate task that
 * sends this realm's own details to that peer. updateRealm broadcasts one realm's details to every
 * connection this engine holds.
 */
package com.zalvavio.nirvana.server.namespace;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fNetworkIPResolve;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nRealmMap;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionCallback;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.io.nGenericMonitorEngine;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class nRealmConnectionManager extends nGenericMonitorEngine implements nConnectionCallback
{
    /**
     * Created when the class loads; the constructor is private, so this is the only instance.
     */
    private static final nRealmConnectionManager sMyInstance = new nRealmConnectionManager();
    
    public static nRealmConnectionManager getInstance()
    {
        return sMyInstance;
    }
    
    private nRealmConnectionManager()
    {
        super(nRegisteredChannels.Namespace, "Namespace Monitoring Thread",true);
    }
    
    
    public void process(nConnection connection, nEvent pEvent)
    {
        if (pEvent instanceof nRealmMap)
        {
            handleUpdatdRealm((nRealmMap)pEvent);
        }
    }
    
    /**
     * Send out a propagation event for an updated realm to the entire interrealm
     * @param pMapToSend The updated realm to propagate
     */
    public void updateRealm(nSecureRealm pMapToSend)
    {
        // The realm is sent as a new nSecureRealm that has translated connection details and the
        // same remote cluster name; the object passed in is not put into the event.
        nRealmMap tmp = new nRealmMap();
        Vector aMyVector = pMapToSend.getConnections();
        Vector aFixedVector = fNetworkIPResolve.translateConnections(aMyVector);
        nSecureRealm realm = new nSecureRealm(pMapToSend.getName(),aFixedVector); 
        realm.setRemoteClusterName(pMapToSend.getRemoteClusterName());
        tmp.addRealm(realm);
        ArrayList aAllConnections = getConnections();
        // A failed write is logged and the loop goes on, so one broken link does not stop the
        // other realms getting the update.
        for (int x=0;x<aAllConnections.size();x++)
        {
            nConnection connection = (nConnection)aAllConnections.get(x);
            try
            {
                connection.write(tmp);
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sSuccess, e);
            }
        } 
    }
    
    /**
     * Called once a successful connection to a new realm has been completed
     * if the new realm is one of a higher status than our own attempt to connect
     * back the interrealm push events
     * 
     * @param pRealm The realm we have connected to
     */
    public void connected(nSecureRealm pRealm, fSubject subject, String pRemoteAddress)
    {
        checkRealmDetails(pRealm, pRemoteAddress);
        // Names are compared with String.compareTo, which is case-sensitive and lexical. With
        // local realm "beta" and remote realm "alpha", "alpha".compareTo("beta") is negative, so
        // this side connects back; the realm whose name sorts first does not connect back.
        if (pRealm.getName().compareTo(tlr.getInstance().getLocalRealm()) < 0)
        {
            // Only connect back when the remote realm name sorts before the local realm name
            nConnection connection = null;
            try
            { 
				connection = nConnectionManager.getInstance().connect(pRealm.getName(), nRegisteredChannels.Namespace);
			}
            catch (IOException e)
            {
            	fLogger.log.report(fLogger.sFatal, e);
			}
            // The connection stays null when connect threw; in that case nothing is registered and
            // only the update below is scheduled.
            if (connection != null)
            {
                addConnection(connection);
            }
        }
        // The update task is scheduled whether or not a connection back was made.
        fThreadScheduler.getInstance().addTask(new AutoUpdate(pRealm.getName()), 2000);
    }

    /**
     * Handle an update for a realm that has been received from a remote realm
     * @param pEvent The event received from the remote realm
     */
    private void handleUpdatdRealm(nRealmMap pEvent)
    {
        for (int x=0;x<pEvent.getRealms().size();x++)
        {
            nSecureRealm newRealm = (nSecureRealm)pEvent.getRealms().elementAt(x);
            // Entries naming the local realm, compared without case, are skipped so a peer cannot
            // overwrite this server's own node.
            if (!newRealm.getName().equalsIgnoreCase(tlr.getInstance().getLocalRealmNode().getName()))
            {
                // The old entry is read before it is removed so that its mount point and remote
                // cluster name, which are set locally, carry over to the received realm.
                nSecureRealm oldRealm = tlr.getInstance().get_nRealm(newRealm.getName());
                if (oldRealm != null)
                {
                    tlr.getInstance().remove_nRealm(newRealm.getName());
                    newRealm.setMountPoint(oldRealm.getMountPoint());
                    newRealm.setRemoteClusterName(oldRealm.getRemoteClusterName());
                }
                tlr.getInstance().add_nRealm(newRealm.getName(), newRealm);
                // If a link to that realm is already open, it is given the new configuration as
                // well.
                nConnection realmConnection = getConnection(newRealm.getName());
                if (realmConnection != null)
                {
                    realmConnection.updateRealmConfig(newRealm);
                }
                
            }
        }
    }

    public void disconnected(nSecureRealm pRealm)
    {
        delConnection(pRealm.getName());
    }
    
    private void checkRealmDetails(nSecureRealm pRealm, String pFullAddress)
    {
        int index = pFullAddress.indexOf(":");
        if (index != -1)
        {
            String address = pFullAddress.substring(0,index);
            convertIPAddress(pRealm.getConnections(), address);
        }
    }
    
    /*
     * Replace wildcard (0.0.0.0) hosts in the realm's connection details with the
     * host name resolved from the given address
     */

    private static void convertIPAddress(Vector pDetails, String pHostname)
    {
        // An empty vector skips the name lookup entirely.
        if (pDetails.size() > 0)
        {
            String hostname = pHostname;
            try
            {
                // A reverse lookup of the address; if it throws, the raw address string given by
                // the caller is used as the host instead.
                hostname = InetAddress.getByName(pHostname).getHostName();
            }
            catch (Exception e)
            {
                fLogger.log.report(fLogger.sWarning,e);
            } 
            Vector newDetails = new Vector();
            for (int xx = 0; xx < pDetails.size(); xx++)
            {
                fConnectionDetails f = (fConnectionDetails) pDetails.elementAt(xx);
                if (f.getHost().equalsIgnoreCase("0.0.0.0"))
                {
                    f = new fConnectionDetails(f.getType(), hostname, f.getPort(), f.getFile());
                    fLogger.log.report(fLogger.sInformative,"Parent Realm: Setting connection details to " + f.toString());
                    newDetails.add(f);
                }
                else
                {
                    fLogger.log.report(fLogger.sInformative,"Parent Realm: Setting connection details to " + f.toString());
                    newDetails.add(f);
                }
            }
            // The vector passed in is emptied and refilled, not swapped, so callers holding that
            // same Vector see the rewritten details.
            pDetails.removeAllElements();
            for (int xx = 0; xx < newDetails.size(); xx++)
                pDetails.add(newDetails.elementAt(xx));
        }
    }
    
    private class AutoUpdate extends fScheduledTask
    {
        private String myRemoteRealm;
        
        public AutoUpdate(String pRealm)
        {
           myRemoteRealm = pRealm; 
        }
        
        public String getName()
        {
            return "Interrealm auto updater";
        }
        
        /**
         * Sends the local realm's name and translated connection details to the one remote realm
         * this task was created for. When no connection is found under that name, it logs this and
         * calls dumpConnections.
         */
        public void execute()
        {
            nRealmMap tmp = new nRealmMap();
            nSecureRealm localRealm = tlr.getInstance().getLocalRealmNode();
            Vector aMyVector = localRealm.getConnections();
            Vector aFixedVector = fNetworkIPResolve.translateConnections(aMyVector);
            tmp.addRealm(new nSecureRealm(localRealm.getName(),aFixedVector));
            nConnection connection = getConnection(myRemoteRealm);
            if (connection == null)
            {
                fLogger.println(fLogger.sSuccess, "Interrealm updater unable to find connection for " + myRemoteRealm);
                dumpConnections();
            }
            else
            {
                try
                {
                    connection.write(tmp);
                }
                catch (Exception e)
                {
                    fLogger.println(fLogger.sSuccess, e);
                }
            }
        }
        
        @Override
        public long reSchedule()
        {
            // The fScheduledTask contract defines what this negative value means for the
            // scheduler.
            return -1;
        }  
    }
}

package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.fBaseCometDriver;
import com.zalvavio.foundation.drivers.http.fWebSocketDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.io.nConnectionManager;

import java.util.Observer;

/**
 * Accepts incoming client and inter-realm connections and notifies observers on request.
 * 
 * @see fAcceptHandler
 * @see fApplicationControl
 */
public class nClientConnectionHandler implements fAcceptHandler, fApplicationControl
{
    /**
     * Both singletons are assigned in the static block below before getInstance can be reached, so
     * getInstance returns a non-null handler.
     */
    private static final nClientConnectionHandler myInstance;
    private static final nClientConnectionMonitor monitor;
    /**
     * Static and applied to every interface: when true, inter-realm connections are closed even on
     * interfaces whose configuration allows them.
     */
    private static boolean sDisallowInterRealmConnectAttempts = false;

    /**
     * Starts false, so every connection accepted before enableClientConnections is called is
     * closed.
     */
    private boolean sEnableClientConnection = false;
    
    public static void setDisallowInterRealmConnectAttempts(boolean aValue)
    {
        sDisallowInterRealmConnectAttempts = aValue;
    }
    
    /**
     * Gets the singleton instance of the class
     * 
     */
    public static nClientConnectionHandler getInstance()
    {
        return myInstance;
    }

    static
    {
        myInstance = new nClientConnectionHandler();
        // The monitor is built from the handler, so myInstance must be assigned first.
        monitor = new nClientConnectionMonitor(myInstance);
    }

    private nClientConnectionHandler()
    {        
    }

    /**
     * Used to enable client connections
     */
    public void enableClientConnections()
    {
        sEnableClientConnection = true;
    }
    
    /**
     * Used to disable client connections
     */
    public void disableClientConnections()
    {
        sEnableClientConnection = false;
    }

    /**
     * Called by the incoming connection driver for each accepted connection
     */
    public void accept(fDriver aDriver, fServerDriver aServerDriver)
    {
        acceptWithReturn(aDriver, aServerDriver); 
    }

    /**
     * Checks the type of connection received and processes it accordingly
     * 
     * @param aDriver the incoming connection driver
     * @param aServerDriver the server driver
     * @return the user request manager for a client connection, or null if the connection was refused or is inter-realm
     */
    public cUserRequestManager acceptWithReturn(fDriver aDriver, fServerDriver aServerDriver)
    {
        // This gate is checked before the driver is inspected. A refused connection is closed,
        // close failures are ignored, and null is returned.
        if (sEnableClientConnection == false)
        {
            fLogger.println(fLogger.sSecurity, "Connections currently disabled due to server startup/shutdown");
            try
            {
                aDriver.close();
            }
            catch (Exception e)
            {
            }
            return null;
        }
        
        // A driver with a subject counts as already validated. A subject-less driver that is
        // neither web socket, comet nor ProtocolDriver keeps the empty name and still goes through
        // the interface check.
        boolean myAwaitingValidation = false;
        String myUserName = "";
        
        boolean local = true;
        if(aDriver.getSubject() == null)
        {
            // Web socket and comet drivers share one placeholder name and skip the interface check
            // below.
            if((aDriver instanceof fWebSocketDriver) || (aDriver instanceof fBaseCometDriver))
            {
                myUserName="websocket@waiting_validation";
                myAwaitingValidation = true;
            }
            else if(aDriver instanceof ProtocolDriver)
            {
                myUserName=aDriver.getType() + "@awaiting_validation";
                myAwaitingValidation = true;
            }
        }
        else
        {
            myUserName = aDriver.getSubject().getUser();
        }
        
        // A "realm-" prefix marks an inter-realm peer. The 6-character prefix is removed, e.g.
        // "realm-east" becomes "east". That name must be a configured realm, or the connection is
        // closed.
        if(myUserName.startsWith("realm-"))
        {
            myUserName=myUserName.substring(6);
            if(tlr.getInstance().get_nRealm(myUserName) == null)
            {
                fLogger.println("Received an incoming connection for a realm we don't have any configuration for");
                try
                {
                    aDriver.close();
                }
                catch (Exception e)
                {
                }
                return null;
            }
            else
            {
                local = false;
            }
        }

        // Only connections that already carry an identity are checked against the interface here.
        if(myAwaitingValidation == false)
        {
            if (!canUseInterface(aDriver, aServerDriver, local))
            {
                fLogger.log.report(fLogger.sSecurity, "Subject, " + aDriver.getSubject() + " not authorised to connect on interface");
                // Close connection, not authorised
                try
                {
                    aDriver.close();
                }
                catch (Exception e)
                {
                }
                return null;
            }
        }

        if (aDriver.getSubject() != null)
        {
            fLogger.log.report(fLogger.sInformative, "Subject, " + aDriver.getSubject().toString() + " authorised to connect on interface");
        }
        // Inter-realm connections are passed to nConnectionManager and never get a
        // cUserRequestManager. Null is returned whether they were accepted, closed or failed.
        if (local == false)
        {
            try
            {
                fDriverConfig d = cDriverManager.getInstance().getDriverConfiguration(aServerDriver);
                if (d.isAllowInterRealm()&&sDisallowInterRealmConnectAttempts==false)
                {
                    nConnectionManager.getInstance().accept(aDriver);
                }
                else
                {
                    fLogger.println(fLogger.sAudit, "Connection : InterRealm connection with " + myUserName + " is not allowed on this interface, " + d.getName() + ", connection terminated");
                    aDriver.close();
                }
            }
            catch (Exception ex)
            {
                fLogger.log.report(fLogger.sFatal, ex);
                try
                {
                    aDriver.close();
                }
                catch (Exception e)
                {
                }
            }
            return null;
        }
        // The session id goes into the upper 32 bits and the lower 32 bits are zero, e.g. id 3
        // becomes 3 << 32 = 12884901888.
        long sessionKey = tlr.getInstance().allocateSessionId();
        sessionKey = sessionKey << 32;
        return new cUserRequestManager(aDriver, sessionKey);
    }

    /**
     * A null server driver skips the authorisation check. For local connections the interface's
     * client setting is consulted only when more than one driver is configured. With a single
     * driver or no configuration, the connection is allowed.
     */
    protected boolean canUseInterface(fDriver aDriver, fServerDriver aServerDriver, boolean local)
    {
        cDriverManager dManager = cDriverManager.getInstance();
        if (aServerDriver != null && dManager.isAuthorised(aDriver, aServerDriver) == false)
        {
            return false;
        }
        if (local&&  dManager.size() != 1)
        {
            fDriverConfig d = dManager.getDriverConfiguration(aServerDriver);
            if (d != null)
            {
                return d.isAllowClientConnections();
            }
        }
        return true;
    }

    /**
     * Adds an observer to the nClientConnectionHandler instance
     * 
     * @param aObserver the observer to add
     */
    public void addObserver(Observer aObserver)
    {
        monitor.addObserver(aObserver);
    }

    /**
     * Deletes an observer from the nClientConnectionHandler instance
     * 
     * @param aObserver the observer to delete
     */
    public void deleteObserver(Observer aObserver)
    {
        monitor.deleteObserver(aObserver);
    }

    /**
     * Notifies all observers of the nClientConnectionHandler instance
     */
    public void updateObservers()
    {
        monitor.updateObservers(true);
    }

    /**
     * Gets the current number of client connections
     * 
     * @return the number of current connections
     */
    public static int getCurrentConnections()
    {
        return cUserRequestManager.getCurrentConnectionSize();
    }

    /**
     * Called when the server application is started
     * 
     */
    public void start()
    {
    }

    /**
     * Called when the server application is stopped
     */
    public void stop()
    {
    }

}

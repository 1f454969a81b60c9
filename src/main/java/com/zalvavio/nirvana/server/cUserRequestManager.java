/*
 * Admits incoming client connections to the server. Each accepted driver gets a manager that
 * checks authentication and realm access, picks an event factory from the driver type or from a
 * leading version byte, builds the connection, applies the connection limit and hands off to a
 * request handler. Native drivers with nothing yet readable wait in a driver monitor until data
 * arrives, while other drivers go straight to the shared setup pool to run execute. Static maps
 * keyed by session key hold live managers and managers blocked on the handshake read, and a
 * scheduled task closes waiters that run past the timeout. Counters guarded by a shared mutex
 * track current and total connections, and shutdown undoes the registration.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.http.fBaseCometDriver;
import com.zalvavio.foundation.drivers.http.fLongPollDriver;
import com.zalvavio.foundation.drivers.http.fWebSocketDriver;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.support.nServerRedirectControl;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.jdk.nAcceleration;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Manages connections into the system, validates client and handles client disconnects.
 * 
 */
public class cUserRequestManager implements fTask
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.114.2.1 $";
    /**
     * Copied once when the class is initialised, so later changes to the value in fAuthentication
     * are not seen here.
     */
    private static final boolean authenticationMandatory = fAuthentication.authenticationMandatory;

    /**
     * These defaults size the setup pool when the class loads, so a later minimum or priority
     * change does not reach the pool already built; only the maximum is pushed through
     * setMaxConThreadCount.
     */
    private static int sMyMinConThreadCount = 4;
    private static int sMyMaxConThreadCount = 10;
    private static int sMyConThreadPriority = 5;
    /**
     * Handshake timeout in milliseconds (120000 is two minutes). It is read by the driver monitor
     * and, directly, by ClientHandshakeTimout on each scan.
     */
    private static long sMyTimeToWaitForClient = 120000;
    private static int sMyMaxUnauthorisedCount = 1000;
    /**
     * Live managers keyed by session key, guarded by synchronizing on the map itself. Entries are
     * added in checkValidConnection or the connection-taking constructor and removed in shutdown.
     */
    private final static Long2ObjectOpenAddressingHashMap<cUserRequestManager> sMyCurrentConnections = new Long2ObjectOpenAddressingHashMap<cUserRequestManager>();
    /**
     * Managers currently blocked reading the version byte in createClientConnection. Guarded by
     * its own monitor and scanned by ClientHandshakeTimout.
     */
    private final static Long2ObjectOpenAddressingHashMap<cUserRequestManager> sMyWaitingConnections = new Long2ObjectOpenAddressingHashMap<cUserRequestManager>();
    /**
     * Guards myCurrentCount and myTotalCount, which are updated from several setup threads.
     */
    private final static Object sMyMutex = new Object();
    /**
     * Native drivers refused realm access and awaiting a refusal event from
     * UnAuthorisedClientClosureThread. validateClientCanConnect tests the size before adding, so
     * it holds at most 51 entries.
     */
    private final static LinkedList<fDriver> sMyDisconnectList = new LinkedList<fDriver>();
    private final static fThreadPool sMyClientSetupPool = new fThreadPool("Client Setup", sMyMinConThreadCount, 0, 0, sMyConThreadPriority, sMyMaxConThreadCount);
    /**
     * Holds ClientEstablishmentEntry objects for native drivers that have no bytes yet, limited by
     * the unauthorised count and the handshake timeout.
     */
    private final static fDriverConnectionMonitor sMyDriverMonitor = new fDriverConnectionMonitor("Client Connection", sMyMaxUnauthorisedCount, sMyTimeToWaitForClient, 3);
    /**
     * The default control returns an empty name list, so refusal redirects carry no names until
     * setRedirectionControl installs another.
     */
    private static nServerRedirectControl myRedirectControl = new ServerRedirect();
    static
    {
        // Registered once per class load with a 10000 delay; the task's reSchedule also returns
        // 10000, so the scan repeats at that interval.
        fThreadScheduler.getInstance().addTask(new ClientHandshakeTimout(), 10000);
    }

    /**
     * Connections counted against the configured limit. Incremented in checkValidConnection,
     * decremented on refusal or in shutdown.
     */
    private static long myCurrentCount = 0;
    /**
     * Grows for every checked connection, including refused ones and loop connections, and is
     * never decremented.
     */
    private static long myTotalCount = 0;
    private fBaseEventFactory myFactory;
    protected fDriver myDriver;
    private cUserRequestHandler myRequestHandler;
    protected long mySessionID;
    /**
     * Always equal to the session ID in both constructors. It is the key used in both static maps.
     */
    private long mySessionKey;
    /**
     * Tick at which the version-byte read began, or 0 when not waiting; the timeout scan skips
     * entries whose value is 0.
     */
    private long myStartTime;
    /**
     * Set once checkValidConnection has counted this manager, so shutdown decrements only counted
     * managers.
     */
    private boolean incrementedCount = false;
    private boolean hasValidated;
    /**
     * True for non-native drivers in the first constructor, and for WebSocket or comet drivers in
     * the second.
     */
    private boolean isComet;

    /**
     * Get the time to wait for a client.
     * 
     * @return the time to wait for a client handshake to succeed in ms
     */
    public static long getTimeToWaitForClient()
    {
        return sMyTimeToWaitForClient;
    }

    /**
     * Sets the time to wait for a client.
     * 
     * @param aLong the time to wait for a client handshake to succeed
     */
    public static void setTimeToWaitForClient(long aLong)
    {
        // The monitor receives the new value immediately; ClientHandshakeTimout reads the static
        // directly, so its next scan uses it too.
        sMyTimeToWaitForClient = aLong;
        if (sMyDriverMonitor != null)
        {
            sMyDriverMonitor.setTimeOut(sMyTimeToWaitForClient);
        }

    }

    /**
     * Get the maximum number of unauthorized connections allowed.
     * 
     * @return the maximum number of unauthorized connections allowed
     */
    public static int getMaxUnauthorisedCount()
    {
        return sMyMaxUnauthorisedCount;
    }

    /**
     * Sets the maximum number of unauthorized connections allowed.
     * 
     * @param i the maximum number of unauthorized connections allowed
     */
    public static void setMaxUnauthorisedCount(int i)
    {
        // Forwarded to the driver monitor so its cap changes at once.
        sMyMaxUnauthorisedCount = i;
        if (sMyDriverMonitor != null)
        {
            sMyDriverMonitor.setMaxCount(sMyMaxUnauthorisedCount);
        }
    }

    /**
     * Get the minimum connection thread count.
     * 
     * @return the minimum initial connection threads
     */
    public static int getMinConThreadCount()
    {
        return sMyMinConThreadCount;
    }

    /**
     * Set the minimum connection thread count.
     * 
     * @param i minimum connection threads to start with
     */
    public static void setMinConThreadCount(int i)
    {
        // The pool was built at class load from this field, so changing it later only changes what
        // the getter returns.
        sMyMinConThreadCount = i;
    }

    /**
     * Get the maximum connection thread count.
     * 
     * @return the maximum connection thread count
     */
    public static int getMaxConThreadCount()
    {
        return sMyMaxConThreadCount;
    }

    /**
     * Set the maximum connection thread count.
     * 
     * @param i maximum connection thread count
     */
    public static void setMaxConThreadCount(int i)
    {
        sMyMaxConThreadCount = i;
        // Unlike the minimum, the maximum is applied to the live pool.
        sMyClientSetupPool.setMaxSize(sMyMaxConThreadCount);
    }

    /**
     * Set the server redirection control.
     *
     * @param serverRedirectControl the server redirect control
     */
    public static void setRedirectionControl(nServerRedirectControl serverRedirectControl)
    {
        myRedirectControl = serverRedirectControl;
    }

    /**
     * Get the redirection control.
     * 
     * @return nServerRedirectControl
     */
    public static nServerRedirectControl getRedirectionControl()
    {
        return myRedirectControl;
    }

    /**
     * Get the number of current client connections.
     *
     * @return int the number of client connections
     */
    public static int getCurrentConnectionSize()
    {
        return sMyCurrentConnections.size();
    }

    /**
     * Retrieve the Iterator instance across the current client connections.
     * 
     * @return Iterator
     */
    public static Iterator<cUserRequestManager> getCurrentConnections()
    {
        // The values are copied under the map lock, so the returned iterator stays usable while
        // connections are added or removed; it walks them in the order they were pushed.
        Stack<cUserRequestManager> aList = new Stack<cUserRequestManager>();
        synchronized (sMyCurrentConnections)
        {
            for (cUserRequestManager v : sMyCurrentConnections.values())
            {
                aList.push(v);
            }
            return aList.listIterator();
        }
    }

    /**
     * Search for a client connection using the specified session id.
     *
     * @param aSessionID the session id to search for
     * @return cUserRequestHandler the request handler if the session id exists otherwise null
     */
    public static cUserRequestHandler findHandler(long aSessionID)
    {
        synchronized (sMyCurrentConnections)
        {
            // Looked up under the map lock; returns null when no manager holds this key.
            cUserRequestManager manager = sMyCurrentConnections.get(new Long(aSessionID));
            if (manager != null)
            {
                return manager.myRequestHandler;
            }
            return null;
        }
    }

    /**
     * Search for a client connection using the specified connection.
     * 
     * @param c the client connection to search for
     * @return cUserRequestHandler the request handler if the connection exists otherwise null
     */
    public static cUserRequestHandler findHandler(fBaseConnection c)
    {
        synchronized (sMyCurrentConnections)
        {
            // Linear scan comparing connection IDs with equals; the first match is returned,
            // otherwise null.
            for (Iterator<cUserRequestManager> i = sMyCurrentConnections.values().iterator(); i.hasNext();)
            {
                cUserRequestManager manager = i.next();
                if (manager.myRequestHandler.myConnection.getID().equals(c.getID()))
                {
                    return manager.myRequestHandler;
                }
            }
            return null;
        }
    }

    /**
     * Creates a connection manager.
     *
     * @param aDriver the network driver
     * @param aSessionID the session id of this client
     */
    public cUserRequestManager(fDriver aDriver, long aSessionID)
    {
        myDriver = aDriver;
        mySessionID = aSessionID;
        hasValidated = false;
        mySessionKey = aSessionID;
        // Non-native drivers count as comet and skip validateClientCanConnect in this constructor.
        isComet = !myDriver.isNative();
        // Called before validation, so it runs for every driver given to this constructor,
        // including ones later refused.
        cUserClusterManager.getInstance().addClient();
        try
        {
            // A false result schedules nothing; validateClientCanConnect has already closed the
            // driver or queued it for a refusal message.
            if (isComet || validateClientCanConnect())
            {
                // A native driver with async reading and no bytes yet is parked in the monitor
                // with a read listener instead of holding a setup thread;
                // ClientEstablishmentEntry.dataReady later queues execute. Every other driver gets
                // the idle-session timeout and is queued straight away.
                if (myDriver.supportAsyncReading() && myDriver.getInputStream().available() == 0 && !isComet)
                {
                    ClientEstablishmentEntry d = new ClientEstablishmentEntry(aDriver);
                    sMyDriverMonitor.add(d);
                    myDriver.registerListener(d);
                }
                else
                {
                    myDriver.setTimeout((int) cConstants.myIdleSessionDelay);
                    sMyClientSetupPool.addTask(this);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from validation or scheduling is logged and the driver is closed,
            // leaving this manager unregistered.
            fLogger.println(fLogger.sInformative, "Failed to validate client - " + e);
            try
            {
                myDriver.close();
            }
            catch (Exception e1)
            {
                fLogger.println(fLogger.sInformative, "Failed to close connection after client-validatation failure - " + e1);
            }
        }
    }

    /**
     * Creates a connection manager.
     *
     * @param aConnection the connection to the client
     * @param aSessionID the session id of this client
     * @param someProtocol the protocol of the connection
     * @param aDriver the communications driver
     */
    public cUserRequestManager(fBaseConnection aConnection, long aSessionID, String someProtocol, fDriver aDriver)
    {
        // Used when a connection object already exists: no factory negotiation or limit check runs
        // here. After validation the manager is registered and the handler hooks into loop events
        // directly.
        myDriver = aDriver;
        mySessionID = aSessionID;
        mySessionKey = aSessionID;
        hasValidated = false;
        isComet = false;
        // Comet status comes from the driver's class here, not from isNative as in the other
        // constructor.
        isComet |= (aDriver instanceof fWebSocketDriver);
        isComet |= (aDriver instanceof fBaseCometDriver);
        try
        {
            if (validateClientCanConnect())
            {
                try 
                {
                    // Registration happens under the map lock; failures while registering or
                    // notifying observers are swallowed so they cannot stop the handler from being
                    // created.
                    synchronized(sMyCurrentConnections) 
                    {
                        sMyCurrentConnections.put(mySessionKey, this);
                    }
                    nClientConnectionHandler.getInstance().updateObservers();
                }
                catch(Exception e2) 
                {
                }
                myRequestHandler = new cUserRequestHandler(aConnection, aSessionID, someProtocol, this);
                myRequestHandler.registerLoopForEvents();
            }
        }
        catch (Exception e)
        {
            // A validation or handler failure closes the driver; unlike the first constructor, the
            // cause is not logged.
            try
            {
                myDriver.close();
            }
            catch (Exception e1)
            {
                fLogger.println(fLogger.sInformative, "Failed to close connection after client-validatation failure - " + e1);
            }
        }
    }

    /**
     * Has the client validated
     * 
     * @return true if validated
     */
    public boolean hasValidated()
    {
        return hasValidated;
    }

    /**
     * Get the total number of connections
     * 
     * @return the total number of connections made
     */
    public static long getTotalConnections()
    {
        return myTotalCount;
    }

    /**
     * Close all current client connections.
     */
    public static void closeAll()
    {
        // Each manager is closed while the map lock is held. close only closes the driver, so
        // entries are not removed here.
        synchronized (sMyCurrentConnections)
        {
            cUserRequestManager tmpMan = null;
            for (Iterator<cUserRequestManager> i = sMyCurrentConnections.values().iterator(); i.hasNext();)
            {
                tmpMan = i.next();
                try
                {
                    fLogger.println(fLogger.sLog, "Shutdown: Closing connection " + tmpMan.myDriver.getId());
                    tmpMan.close();
                }
                catch (Exception e)
                {
                    if (fLogger.canLog(fLogger.sFatal))
                    {
                    fLogger.println(fLogger.sFatal, "Shutdown: Failed to close connection with exception");
                    fLogger.println(fLogger.sFatal, e);
                    }
                }
            }
        }
    }

    /**
     * Closes only the driver and ignores any exception; the maps and counters are left for
     * shutdown.
     */
    public void close()
    {
        try
        {
            myDriver.close();
        }
        catch (Exception e)
        {}
    }

    /**
     * Is this a Comet connection
     * 
     * @return true if this is a comet connection
     */
    public boolean isComet()
    {
        return isComet;
    }

    /**
     * Get the request handler
     * 
     * @return the request handler
     */
    public cUserRequestHandler getHandler()
    {
        return myRequestHandler;
    }

    /**
     * Executes the client connection process.
     *
     */
    public void execute()
    {
        try
        {
            // The order matters: the factory and connection must exist before checkValidConnection
            // creates the handler that registerForEvents uses.
            fBaseConnection aConnection = createClientConnection();
            checkValidConnection(aConnection);
            // WebSocket factories always need queuing; a protocol factory may ask for it and is
            // also given this manager.
            boolean needsQueuing = myFactory instanceof wEventFactory; 
            if (myFactory instanceof ProtocolEventFactory)
            {
            	needsQueuing = needsQueuing || ((ProtocolEventFactory) myFactory).isQueueRequired();
                ((ProtocolEventFactory)myFactory).setUserManager(this);
            }
            myRequestHandler.registerForEvents(needsQueuing);
        }
        catch (OutOfMemoryError e)
        {
            // Out-of-memory is handled separately: the application and memory manager are told
            // before the driver is closed.
            fBaseApplication.getApplication().memoryError("UserManager: OutOfMemoryError raised in User " + myDriver.getSubject() + "'s handler");
            fMemoryManager.getInstance().handleOutOfMemoryException(e);
            fLogger.log.report(fLogger.sFailure, "UserManager: User " + myDriver.getSubject() + " being closed without clean up due to OutOfMemoryError being raised");
            try
            {
                myDriver.close();
                // The driver reference is dropped only if close succeeds; a close failure is
                // logged and the reference is kept.
                myDriver = null;
            }
            catch (Exception e2)
            {
                fLogger.println(fLogger.sFailure, e2);
            }
        }
        catch (Throwable e)
        {
            // It's too late to throw these up to the caller, so ensure they're logged and
            // then close down the driver.
            fLogger.log.report(fLogger.sFailure, "UserManager: User " + myDriver.getSubject() + " being closed without clean up due to unexpected throwable being raised : " + e);
            // The throwable itself is reported so its stack is recorded alongside the message.
            fLogger.log.report(fLogger.sFailure, e);
            try
            {
                myDriver.close();
                myDriver = null;
            }
            catch (Exception e2)
            {
                fLogger.println(fLogger.sFailure, e2);
            }
        }
    }

    protected boolean validateClientCanConnect() throws Exception
    {
        // Set on entry, so it records that validation ran, not that it passed.
        hasValidated = true;
        fSubject aSubject = myDriver.getSubject();

        // Refusal needs all four conditions: authentication is mandatory, the subject is
        // unauthenticated, the driver is not multiplexed, and the subject is not exempt. The
        // driver is closed at once.
        if (authenticationMandatory && (aSubject.isAuthenticated == false) && !(myDriver instanceof fMultiplexDriver) && !fAuthentication.isExempt(aSubject))
        {
            fLogger.log.report(fLogger.sSecurity, "SECURITY: Mandatory credentials not supplied - " + aSubject + " on " + myDriver.getType() + "://" + myDriver.getId());
            myDriver.close();
            return false;
        }

        // Realm access is checked against the local realm node for every subject, authenticated or
        // not.
        nSecureRealm realm = tlr.getInstance().getLocalRealmNode();

        // 256L is the "access realm" permission
        if (!realm.check(aSubject, 256L))
        {
            fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + aSubject.toString() + " Operation : Access Realm");
            fAudit.log.audit(aSubject.toString(), "Realm : " + realm.getName(), 10, 3, 0);
            // Comet clients are refused without the disconnect queue; the caller decides what
            // happens next.
            if (isComet)
            {
                return false;
            }
            // Native refusals are queued for a polite refusal message; once more than 50 are
            // waiting, further ones are closed immediately instead.
            synchronized (sMyDisconnectList)
            {
                if (sMyDisconnectList.size() > 50)
                {
                    myDriver.close();
                }
                else
                {
                    sMyDisconnectList.add(myDriver);
                    // The flag keeps a single closure task in flight. The task's reQueue keeps it
                    // running while drivers remain and clears the flag under the same lock.
                    if (!UnAuthorisedClientClosureThread.isQueued)
                    {
                        UnAuthorisedClientClosureThread t = new UnAuthorisedClientClosureThread();
                        fThreadPool.getCommonThreadPool().addTask(t);
                        UnAuthorisedClientClosureThread.isQueued = true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    private fBaseConnection createClientConnection() throws Exception
    {
        // The factory is chosen by driver type. The WebSocket and comet variants also require
        // sEnableWebSockets, else the handshake fails with an IOException.
        if (myDriver instanceof fWebSocketDriver)
        {
            if (!nRuntime.sEnableWebSockets)
            {
                throw new IOException("Protocol requested is not supported");
            }
            myFactory = new wEventFactory(myDriver, false, false, true);
        }
        else if (myDriver instanceof fBaseCometDriver)
        {
            if (!nRuntime.sEnableWebSockets)
            {
                throw new IOException("Protocol requested is not supported");
            }
            if (myDriver instanceof fLongPollDriver)
            {
                myFactory = new wEventFactory(myDriver, true, ((fLongPollDriver) myDriver).isJsonPStream());
            }
            else
            {
                myFactory = new wEventFactory(myDriver);
            }
        }
        else if (myDriver instanceof ProtocolDriver)
        {
            // Protocol drivers supply their own factory and skip the version byte.
            myFactory = ((ProtocolDriver)myDriver).getFactory();
        }
        else
        {
            // -1 means no byte was read; it is also what read returns at end of stream.
            int myVersion = -1;
            synchronized (sMyWaitingConnections)
            {
                // The manager is registered as waiting before the blocking read, so the timeout
                // scan can close the driver. Clearing it in finally removes the entry whether the
                // read ends with data, end of stream or an exception.
                myStartTime = fTimer.getTicks();
                sMyWaitingConnections.put(mySessionKey, this);
            }
            try
            {
                myVersion = myDriver.getInputStream().read();
            }
            finally
            {
                synchronized (sMyWaitingConnections)
                {
                    myStartTime = 0;
                    sMyWaitingConnections.remove(mySessionKey);
                }
            }

            if (myVersion == -1)
            {
                throw new IOException("Client closed connection before handshake completed");
            }
            // Only support 2->9 thru this method
            if (myVersion > 9)
            {
                fLogger.println("Unsupported factory version requested, Currently supported messaging versions are from 4 to 9, Client requested " + myVersion + ", closing connection");
                try
                {
                    myDriver.close();
                }
                catch (IOException e)
                {}
                throw new IOException("Unsupported messaging version requested");

            }

            // Versions 4 to 9 map to the factory of the same number. Version 3, and every value
            // below it, needs sEnableVersion2Support; values below 3 all use factory 2, so a byte
            // of 1 gets factory 2 when support is enabled.
            if (myVersion == 9)
            {
                myFactory = nEventFactory.getInstance(9);
            }
            else if (myVersion == 8)
            {
                myFactory = nEventFactory.getInstance(8);
            }
            else if (myVersion == 7)
            {
                myFactory = nEventFactory.getInstance(7);
            }
            else if (myVersion == 6)
            {
                myFactory = nEventFactory.getInstance(6);
            }
            else if (myVersion == 5)
            {
                myFactory = nEventFactory.getInstance(5);
            }
            else if (myVersion == 4)
            {
                myFactory = nEventFactory.getInstance(4);
            }
            else if (myVersion == 3)
            {
                // Version 3 is gated by the V2 support setting
                if (!cConstants.sEnableVersion2Support)
                {
                    fLogger.println(fLogger.sFailure, "Older client connection has been disabled. Disconnecting client");
                    myDriver.close();
                    throw new IOException("Unsupported client version requested");
                }
                myFactory = nEventFactory.getInstance(3);

            }
            else
            {
                // Covers 0, 1 and 2, since -1 and values above 3 were handled earlier.
                if (!cConstants.sEnableVersion2Support)
                {
                    fLogger.println(fLogger.sFailure, "Older client connection has been disabled. Disconnecting client");
                    myDriver.close();
                    throw new IOException("Unsupported client version requested");
                }
                myFactory = nEventFactory.getInstance(2);
            }

        }

        fEventInputStream myStream;
        InputStream myInputStream = myDriver.getInputStream();
        // If the driver already supplies an event input stream it is reused; otherwise the raw
        // stream is wrapped with the configured maximum buffer size.
        if (!(myInputStream instanceof fEventInputStream))
        {
            myStream = new fEventInputStream(myDriver.getInputStream(), myFactory, cConstants.getMaxBufferSize());
        }
        else
        {
            myStream = (fEventInputStream) myInputStream;
        }
        fEventOutputStream myOut = new fEventOutputStream(myDriver.getOutputStream(), myFactory);
        fConnection aConnection;
        // Protocol drivers build their own connection from the prepared streams; others get a
        // plain fConnection.
        if (myDriver instanceof ProtocolDriver)
        {
            aConnection = ((ProtocolDriver)myDriver).getConnection(myOut, myStream, true, nRuntime.sEnableThreadPooling);
        }
        else
        {
            aConnection = new fConnection(myDriver, myOut, myStream, myFactory, true, nRuntime.sEnableThreadPooling);
        }
        // When available, the accelerated writer wraps the connection's existing writer rather
        // than replacing its output stream.
        if (nAcceleration.isAvaliable())
        {
            aConnection.setWriter(nAcceleration.getLoader().getAcceleratedWriter(aConnection.getWriter()));
        }
        if (myFactory instanceof wEventFactory)
        {
            // For WebSocket and comet factories the transmit timeout is set to -1 and the receive
            // timeout comes from wConstants; the factory also gets the output stream.
            aConnection.setTxTimeOut(-1);
            aConnection.setRxTimeOut(wConstants.getTimeout());
            ((wEventFactory) myFactory).setEventOutputStream(myOut);
        }
        return aConnection;
    }

    private void checkValidConnection(fBaseConnection aConnection) throws Exception
    {
        boolean limitExceeded = false;
        // The new connection is counted before the limit test, and a negative maximum disables the
        // limit. With a maximum of 100 and 100 current, the count becomes 101 > 100, so the client
        // is refused unless its subject holds permission 512.
        synchronized (sMyMutex)
        {
            myCurrentCount++;
            myTotalCount++;
            incrementedCount = true;
            if (cConstants.getMaxNoOfConnections() >= 0)
            {
                if (myCurrentCount > cConstants.getMaxNoOfConnections())
                {
                    // 512L is the "unrestricted connection" permission
                    if (!tlr.getInstance().getLocalRealmNode().check(myDriver.getSubject(), 512L))
                    {
                        limitExceeded = true;
                    }
                }
            }
        }

        // When accepted, the handler is created first and the manager is then published in the
        // live map; observer failures are swallowed.
        if (limitExceeded == false)
        {
            myRequestHandler = new cUserRequestHandler(aConnection, mySessionID, myDriver.getType(), this);

            try
            {
                synchronized(sMyCurrentConnections) 
                {
                    sMyCurrentConnections.put(mySessionKey, this);
                }
                nClientConnectionHandler.getInstance().updateObservers();
            }
            catch(Exception e3) 
            {
            }

        }
        else
        {
            // The refusal event comes from the factory by id 47. A non-null result is treated as a
            // redirect carrying the control's names; otherwise a security event is sent.
            nEvent event = (nEvent) myFactory.getEvent(47);
            if (event == null)
            {
                event = new nSecurity("Server has exceeded the current configuration of connections", 0);
            }
            else
            {
                ((nServerRedirect) event).setRNAME(myRedirectControl.getRedirectionRNAMEs());
            }
            fLogger.log.report(fLogger.sSecurity, "UserManager: User " + myDriver.getSubject() + " connection request is being terminated due to to many current connections" + myDriver.getType());
            synchronized (sMyMutex)
            {
                // The refused connection leaves the current count but stays in the total. It never
                // enters the live map, so shutdown will not decrement it again.
                myCurrentCount--;
            }
            aConnection.write(event);
            // Blocks this setup thread for the configured connection delay between writing the
            // event and closing.
            Thread.sleep(cConstants.getConnectionDelay());
            aConnection.close();
        }
    }

    /**
     * Allow a realm connection to be made
     * @param someConnection the connection
     * @throws Exception when connection is not allowed
     */
    public static void allowLoopConnection(fLoopConnection someConnection) throws Exception
    {
        // Only the total grows here: the current count is compared but not incremented. With a
        // maximum of 10 and 10 current, 10 > 10 is false, so the loop connection is admitted.
        boolean limitExceeded = false;
        synchronized (sMyMutex)
        {
            myTotalCount++;
            if (cConstants.getMaxNoOfConnections() >= 0)
            {
                if (myCurrentCount > cConstants.getMaxNoOfConnections())
                {
                    if (!tlr.getInstance().getLocalRealmNode().check(someConnection.getSubject(), 512L))
                    {
                        limitExceeded = true;
                    }
                }
            }
        }

        // The limit is tested before realm access; either failure closes the connection and
        // throws.
        if (limitExceeded)
        {
            someConnection.close();
            throw new Exception("Exceeded connection limit");
        }

        fSubject aSubject = someConnection.getSubject();

        nSecureRealm realm = tlr.getInstance().getLocalRealmNode();

        if (!realm.check(aSubject, 256L))
        {
            fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + aSubject.toString() + " Operation : Access Realm");
            fAudit.log.audit(aSubject.toString(), "Realm : " + realm.getName(), 10, 3, 0);
            someConnection.close();
            throw new Exception("User not allowed to connect to realm");
        }

    }


    /**
     * Shuts down the connection manager.
     *
     */
    protected void shutdown()
    {
        // Decrements only if this manager was counted and is still in the live map, so refused or
        // already-removed managers do not lower the count.
        if (incrementedCount && sMyCurrentConnections.containsKey(mySessionKey))
        {
            synchronized (sMyMutex)
            {
                myCurrentCount--;
            }
        }

        // The logoff report is written only when this call actually removed the entry, so a
        // repeated shutdown reports once.
        synchronized(sMyCurrentConnections) 
        {
            if(sMyCurrentConnections.remove(mySessionKey) != null) 
            {
                myRequestHandler.logOffReport();
            }
        }
        
        // Observers are notified on every call, even when nothing was removed.
        nClientConnectionHandler.getInstance().updateObservers();
    }
    
    /**
     * The setup pool runs this task once; execute is not repeated.
     */
    public boolean reQueue()
    {
        return false;
    }


    /**
     * Task to close unauthorised connections.
     */
    public static class UnAuthorisedClientClosureThread implements fTask
    {
        /**
         * Shared by all instances: validateClientCanConnect sets it when queuing a task, and
         * reQueue clears it once the list is empty.
         */
        public static boolean isQueued = false;

        /**
         * Each run serves one refused driver; reQueue decides whether another run follows.
         */
        public void execute()
        {
            fDriver pop = null;
            synchronized (sMyDisconnectList)
            {
                pop = sMyDisconnectList.remove();
            }
            try
            {
                // A refused client has 20 seconds to send its version byte. Any failure is
                // swallowed, and the driver is then closed by this task.
                pop.setTimeout(20000);
                fEventInputStream pi = new fEventInputStream(pop.getInputStream(), cConstants.getMaxBufferSize(), false);
                // The client's first byte is its version; a version of 3 or more selects the
                // output stream's mode flag.
                byte version = pi.readByte();

                fEventOutputStream out = new fEventOutputStream(pop.getOutputStream(), version >= 3);
                nSecurity event = new nSecurity("User has no privilege for attempted operation", 1);
                // The event id is written first and then its body, then flushed before the short
                // pause and close.
                out.writeInt(event.getId());
                event.writeExternal(out);
                out.flush();
                Thread.sleep(10);
                pop.close();
            }
            catch (Exception e)
            {
                // On any failure, including the 20-second read timeout, the driver is still closed
                // and close errors are ignored.
                try
                {
                    pop.close();
                }
                catch (Exception e1)
                {}
            }
        }

        public boolean reQueue()
        {
            synchronized (sMyDisconnectList)
            {
                // Clearing the flag under the same lock as the check in validateClientCanConnect
                // closes a gap: a newly added driver is either served by this rerun or triggers a
                // new task.
                isQueued = sMyDisconnectList.size() != 0;
                return isQueued;
            }
        }

    }

    /**
     * Verify user sessions are established in time.
     */
    public static class ClientHandshakeTimout extends fScheduledTask
    {
        /**
         * Requests a new run every 10000 after each execution.
         */
        public long reSchedule()
        {
            return 10000;
        }

        public String getName()
        {
            return "I/O Session establishment time out manager";
        }

        /**
         * Holds the waiting-map lock for the whole scan and removes expired managers through the
         * iterator, so the map is never changed under it.
         */
        public void execute()
        {
            synchronized (sMyWaitingConnections)
            {
                for (Iterator<cUserRequestManager> i = sMyWaitingConnections.values().iterator(); i.hasNext();)
                {
                    cUserRequestManager man = i.next();
                    // A timeout of 120000 with a start of 1000 and a current tick of 125000 gives
                    // 124000 > 120000, so the manager is removed and closed. A start of 0 means it
                    // is no longer waiting.
                    if (man.myStartTime != 0 && fTimer.getTicks() - man.myStartTime > sMyTimeToWaitForClient)
                    {
                        i.remove();
                        fLogger.println(fLogger.sFailure, "Client exceeded time (" + sMyTimeToWaitForClient + "ms) to establish initial connection");
                        // Closing the driver ends the blocked read in createClientConnection,
                        // whose finally also removes the entry.
                        man.close();
                    }
                }
            }
        }
    }

    
    /**
     * Class to track unauth connections
     */
    public class ClientEstablishmentEntry extends fDriverMonitorEntry implements fAsyncReadListener
    {

        /**
         * An inner class, so its callbacks act on the enclosing manager's driver and can queue
         * that manager.
         */
        public ClientEstablishmentEntry(fDriver aConnection)
        {
            super(aConnection);
        }

        /**
         * Runs once data arrives. The listener is removed so no further callbacks occur, the entry
         * leaves the monitor so it is not timed out, and execute is queued with the idle timeout,
         * as on the constructor's direct path.
         */
        @Override
        public void dataReady() throws IOException
        {
            try
            {
                myDriver.registerListener(null);
            }
            catch (Exception e)
            {
            }
            sMyDriverMonitor.remove(this);
            myDriver.setTimeout((int) cConstants.myIdleSessionDelay);
            sMyClientSetupPool.addTask(cUserRequestManager.this);
        }

        /**
         * Pending I/O is aborted before the driver is closed, and close errors are ignored.
         */
        @Override
        public void close()
        {
            myDriver.abortAllIO();
            try
            {
                myDriver.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Default server redirect controller.
     * 
     */
    public static class ServerRedirect implements nServerRedirectControl
    {

        /**
         * An empty string means refusal redirects name no other servers.
         */
        @Override
        public String getRedirectionRNAMEs()
        {
            return "";
        }

    }
}

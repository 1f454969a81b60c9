/*
 * Carries many logical sessions to one remote realm over a single physical connection, and runs a
 * daemon read thread that follows the link's state and dispatches the control and data events that
 * arrive. PhysicalConnectionMonitor sets isConnected under this object's monitor and wakes the
 * thread. On each connect the thread queues a ConnectionTask on the common thread pool. When the
 * link drops, it waits until connectionComplete() has been called, then tears down the sessions
 * and restarts reconnection. connect sends an open request and blocks on the new nConnection until
 * processEvent receives command 12 or 14; the session then moves from myOutstanding to
 * myConnections.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.multicast.fMulticastClient;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fGenerateUniqueId;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cluster.io.cMulticastReader;
import com.zalvavio.nirvana.server.events.nServerCommsEvent;
import com.zalvavio.nirvana.server.security.nSecurityManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

final class nConnectionMultiplexer extends fThread
{
    /**
     * Sessions opened locally by connect whose open request (command 10) has had no reply yet,
     * keyed by the local session id; emptied by handleDisconnected and close.
     */
    private final ConcurrentHashMap<Long, nConnection> myOutstanding;
    /**
     * Live sessions keyed by their current session id, which is the composite id carried by
     * command 12 or built for a remotely opened session in processEvent.
     */
    private final ConcurrentHashMap<Long, nConnection> myConnections;
    private final nPhysicalConnection myPhysicalConnection;
    private final nFlowControlManager myFlowControlMgr;

    private final nSecureRealm myRealm;

    /**
     * Callbacks that reconnect resumes once each and then removes.
     */
    private final CopyOnWriteArrayList<nFlowResumeCallback> myFlowList;
    /**
     * Copy-on-write, so handleDisconnected and ConnectionTask can iterate while callbacks are
     * added or removed concurrently.
     */
    private final CopyOnWriteArrayList<nConnectionCallback> myCallbacks;

    /**
     * Volatile so that threads blocked in connect see a close on their next one-second check.
     */
    private volatile boolean isClosed = false;
    /**
     * Next local session id, advanced under the lock of getNextSessionId.
     */
    private int sessionID;
    /**
     * Makes sure the read thread is started at most once.
     */
    private final AtomicBoolean started;

    private final String name;

    /**
     * Written by PhysicalConnectionMonitor while holding this object's monitor, and polled by the
     * run loop.
     */
    private volatile boolean isConnected;

    /**
     * False while a ConnectionTask submitted by handleConnected is still running; guarded by this
     * object's monitor.
     */
    private boolean connectionCompleted;

    nConnectionMultiplexer(nSecureRealm aRealm)
    {
        super();

        myRealm = aRealm;
        // Starts true because no ConnectionTask is in flight, so nothing would ever set it back to
        // true.
        connectionCompleted = true;

        myConnections = new ConcurrentHashMap<Long, nConnection>();
        myOutstanding = new ConcurrentHashMap<Long, nConnection>();

        // Handed this multiplexer; addResumeCallback registers it as the physical connection's
        // reconnection handler.
        myFlowControlMgr = new nFlowControlManager(this);
        // The monitor receives link state changes and drives the isConnected flag that run waits
        // on.
        myPhysicalConnection = new nPhysicalConnection(aRealm, new PhysicalConnectionMonitor(), nSecurityManager.getInstance());
        myFlowList = new CopyOnWriteArrayList<nFlowResumeCallback>();
        myCallbacks = new CopyOnWriteArrayList<nConnectionCallback>();
        isConnected = false;
        // prevent session collisions (good enough!)

        sessionID = Math.abs(fGenerateUniqueId.generate(tlr.getInstance().getLocalRealm()));
        // Daemon, so this read thread does not keep the JVM running by itself.
        setDaemon(true);
        // Kept in a field because getName is overridden to return it.
        name = "Realm-Connection:" + aRealm.getName();
        setName(name);
        started = new AtomicBoolean(false);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the realm which this link serves
     * 
     * @return realm for this link
     */
    public nSecureRealm getRemoteRealm()
    {
        return myRealm;
    }

    /**
     * Updates the stored realm config
     * 
     */
    void updateRealmConfig(nSecureRealm realm)
    {
        // Copies the realm's connection details into an array in order, logs each interface with
        // its inter-realm flag, and stores the array on the held realm rather than on the
        // argument.
        final Vector details = realm.getConnections();

        final fConnectionDetails[] detailArr = new fConnectionDetails[details.size()];
        final StringBuilder sb = new StringBuilder();
        sb.append(realm.getName());
        sb.append(" : Updated interfaces : ");
        for (int x = 0; x < details.size(); x++)
        {
            detailArr[x] = (fConnectionDetails) details.elementAt(x);
            sb.append(" <");
            sb.append(detailArr[x].toString());
            sb.append(" [InterRealm:");
            sb.append(detailArr[x].getAllowForInterRealm());
            sb.append("] >");
        }
        myRealm.setConnectionsDetails(detailArr);
        nConstants.logger.log(sb.toString());
    }

    /**
     * @return the physical connections subject
     */
    public fSubject getSubject()
    {
        return myPhysicalConnection.getSubject();
    }

    /**
     * Starts the read thread, only the first time this is called
     */
    void startConnections()
    {
        // getAndSet means repeated or concurrent calls start the thread only once; calling
        // Thread.start twice would throw IllegalThreadStateException.
        if (!started.getAndSet(true))
        {
            start();
        }

    }

    public void reset()
    {
        myPhysicalConnection.reset();
    }

    /**
     * Returns the physical connections id
     * 
     * @return connection id
     */
    String getConnectionId()
    {
        return myPhysicalConnection.getConnectionId();
    }

    /**
     * Runs on the read thread after a connect cycle has finished and the link is down.
     */
    private void handleDisconnected()
    {
        for (nConnection aConn : myConnections.values())
        {
            // Only client connections are closed and reported to the manager
            if (aConn.isClient())
            {
                // Sessions created with isClient false, that is those the remote side opened, are
                // only dropped from the map below and are not reported.
                nConnectionManager.getInstance().handleClose(aConn.getName(), this, aConn);
                aConn.closed();
            }
        }
        // Cleared after the loop so that every client session is reported before the map empties.
        myConnections.clear();

        Iterator<nConnection> connIterator = myOutstanding.values().iterator();
        while (connIterator.hasNext())
        {
            nConnection next = connIterator.next();
            // failed to establish these connections so they can go :)
            synchronized (next)
            {
                // A session id of -1 plus the finished flag makes the waiting connect call throw
                // its "Timed out" IOException.
                next.setSessionId(-1);
                next.setConnectFinished(true);
                next.notify();
            }

            // Removing through the values iterator deletes the entry from the ConcurrentHashMap.
            connIterator.remove();
        }

        for (nConnectionCallback aCall : myCallbacks)
        {
            try
            {
                aCall.disconnected(myRealm);
            }
            catch (Exception e)
            {
                // Each callback's exception is logged, so the other callbacks are still told.
                nConstants.logger.fatal("nConnectionMultiplexer : Exception thrown during disconnect callback : " + e.getMessage());
            }
        }
    }

    private synchronized void handleConnected()
    {
        // Cleared before the task is queued so that the run loop cannot start a teardown until
        // connectionComplete() sets it again.
        connectionCompleted = false;
        final ConnectionTask task = new ConnectionTask(myRealm, this, myPhysicalConnection, myCallbacks);
        fThreadPool.getCommonThreadPool().addTask(task);
    }

    /**
     * Writes an event on to this physical connection for the realm
     * 
     * @param aConnection
     * @param anEvent
     * @throws java.io.IOException
     */
    public void write(nConnection aConnection, nEvent anEvent) throws IOException
    {
        nServerCommsEvent ae = new nServerCommsEvent(aConnection.getSessionId(), anEvent);
        myPhysicalConnection.write(ae);
    }

    /**
     * Details about the realm this multiplexer serves
     * 
     * @return the realm
     */
    public nSecureRealm getRealm()
    {
        return myRealm;
    }

    /**
     * Multicast server for this connection
     * 
     * @param anMS
     *            the multicast server
     */
    void registerMulticastServer(fMulticastServer anMS)
    {
        myPhysicalConnection.registerMulticastServer(anMS);
    }

    // close all connections to the realm

    public void close()
    {
        // Set first so that accept rejects new drivers and the wait loops in connect stop.
        isClosed = true;
        // Waiters are not notified here; within one second they see isClosed, leave their loop
        // without a finish, and throw "was not established".
        myOutstanding.clear();
        myPhysicalConnection.close();
    }

    public void accept(fDriver aDriver, fEventInputStream anIn)
    {
        if(isClosed == false)
        {
            // A driver the physical connection refuses is closed, and any error from that close is
            // ignored.
            if(myPhysicalConnection.acceptRemoteDriver(aDriver, anIn)==false)
            {
                try
                {
                    aDriver.close();
                }
                catch(Exception t)
                {
                    
                }
            }
        }
        else
        {
            try
            {
                nConstants.logger.fatal("Received an incoming connection, however, we are closing connections");
                aDriver.close();
            }
            catch(Exception e)
            {
                nConstants.logger.info("Exception raised while closing driver:"+e.getMessage());
            }
        }
    
    }

    private synchronized long getNextSessionId()
    {
        // Post-increment hands out the current value. Example: at 2147483647 the call returns that
        // value and the counter wraps to -2147483648.
        int sid = sessionID++;

        // A negative value, from that wrap or from a negative starting seed
        // (Math.abs(Integer.MIN_VALUE) stays negative), reseeds the counter with the sign bit
        // masked off, so the ids returned are never negative.
        if (sid < 0)
        {
            sessionID = fGenerateUniqueId.generate(tlr.getInstance().getLocalRealm()) & Integer.MAX_VALUE;
            sid = sessionID++;
        }

        return sid;
    }
    // connect to a channel

    public nConnection connect(String aName) throws IOException
    {
        if (myPhysicalConnection.isOnline())
        {
            // Local sessions are created with true as the last argument; sessions the remote side
            // opens are created with false in processEvent.
            nConnection c = new nConnection(getNextSessionId(), this, aName, true);
            // Registered before the request is written, so a fast command 12 reply finds it.
            myOutstanding.put(c.getSessionId(), c);
            nServerCommsEvent ae = new nServerCommsEvent((byte) 10, c.getSessionId());
            ae.setName(aName);
            myPhysicalConnection.write(ae);

            synchronized (c)
            {
                // Waits in one-second slices until a reply marks it finished, the multiplexer
                // closes, or c.isAlive() turns false. The link is checked after every slice.
                while (!c.isConnectFinished() && !isClosed && c.isAlive())
                {
                    try
                    {
                        // Interruption is ignored; the loop conditions are checked again.
                        c.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    if (!myPhysicalConnection.isOnline())
                    {
                        myOutstanding.remove(Long.valueOf(c.getSessionId()));
                        throw new IOException("Remote link has been closed before we can establish " + "connection");
                    }
                }

                // The loop ended without a reply (closed or not alive), so the pending entry is
                // dropped before throwing.
                if (!c.isConnectFinished())
                {
                    myOutstanding.remove(Long.valueOf(c.getSessionId()));
                    throw new IOException("Connection with " + myRealm.getName() + " for " + aName + " was not established");
                }
            }

            // -1 is set by a command 14 rejection or by handleDisconnected.
            if (c.getSessionId() == -1)
            {
                throw new IOException("Timed out establishing connection with " + myRealm.getName() + " for " + aName);
            }

            return c;
        }
        throw new IOException("Remote link has been closed before we can establish connection");
    }

    // disconnect from a channel on a realm

    public void disconnect(nConnection aConn)
    {
        // Command 16 is sent only while online, and the session is removed from both maps even
        // when the write fails.
        if (myPhysicalConnection.isOnline())
        {
            try
            {
                // send message to other side and remove from channel list

                myPhysicalConnection.write(new nServerCommsEvent((byte) 16, aConn
                        .getSessionId()));

            }
            catch (IOException e)
            {
                nConstants.logger.fatal("nConnectionMultiplexer : failed to write connection closed");
            }
        }

        myConnections.remove(aConn.getSessionId());
        myOutstanding.remove(aConn.getSessionId());
    }

    // process an incoming message from the physical connection

    public void processEvent(nServerCommsEvent anEvent) throws Exception
    {
        switch (anEvent.getCommand())
        {
            // Remote open request. The remote's id goes in the high 32 bits and a local id in the
            // low bits. Example: remote id 5 and local id 7 give (5<<32)+7 = 21474836487, and the
            // remote recovers 5 with >>32 in its own case 12.
            case 10:

                // this is a connection from other side so we make up our own session id as this 
                // is not a standard client so we know the client session ID is invalid to us. 

                long sid = (anEvent.getSessionId() << 32) + getNextSessionId();
                nConnection c = new nConnection(sid, this, anEvent.getName(), false);
                // Added before the decision so data can be routed at once; it is removed again on
                // rejection or on an exception.
                myConnections.put(c.getSessionId(), c);
                try
                {
                    // If the manager accepts and the link is online, command 12 carries the
                    // composite id back before handleOpen. Otherwise command 14 rejects the
                    // request.
                    if (nConnectionManager.getInstance().canHandleAccept(anEvent.getName()))
                    {
                        if (myPhysicalConnection.isOnline())
                        {
                            // let them know they are allowed in :)
                            myPhysicalConnection.write(new nServerCommsEvent((byte) 12, c.getSessionId()));
                            nConnectionManager.getInstance().handleOpen(anEvent.getName(), this, c);
                        }
                        else
                        {
                            // the physical link is not online so reject them ... 
                            myPhysicalConnection.write(new nServerCommsEvent((byte) 14,
                                    c.getSessionId()));
                            myConnections.remove(c.getSessionId());
                        }
                    }
                    else
                    {
                        myPhysicalConnection.write(new nServerCommsEvent((byte) 14, c
                                .getSessionId()));
                        myConnections.remove(c.getSessionId());
                    }
                }
                catch (Exception e)
                {
                    // log failure ... 
                    nConstants.logger.fatal(e);
                    // On an exception the session is logged and removed, and no rejection is
                    // written from here.
                    myConnections.remove(c.getSessionId());
                }

                break;
            case 12:

                // results in "a" notification for synchronous connect calls ... 

                sid = anEvent.getSessionId();
                // The high 32 bits carry the local id this side sent in command 10. An unknown id
                // is ignored.
                long clid = (anEvent.getSessionId() >> 32);
                c = myOutstanding.get(Long.valueOf(clid));
                if (c != null)
                {
                    // Removed under the old local id before setSessionId replaces it with the
                    // composite id; reversing the order would leave a stale entry in
                    // myOutstanding.
                    myOutstanding.remove(Long.valueOf(c.getSessionId()));
                    c.setSessionId(sid);
                    myConnections.put(c.getSessionId(), c);
                    synchronized (c)
                    {
                        c.setConnectFinished(true);
                        c.notify();
                    }
                }

                break;
            // Rejection: the session gets -1 and its waiting connect call throws.
            case 14:

                clid = (anEvent.getSessionId() >> 32);
                c = myOutstanding.get(Long.valueOf(clid));
                if (c != null)
                {
                    myOutstanding.remove(Long.valueOf(c.getSessionId()));
                    c.setSessionId(-1);
                    c.setConnectFinished(true);
                    synchronized (c)
                    {
                        c.notify();
                    }
                }

                break;
            // The remote side closed the session, so it is closed locally and forgotten.
            case 16:

                c = myConnections.get(Long.valueOf(anEvent.getSessionId()));
                if (c != null)
                {
                    c.closed();
                    myConnections.remove(Long.valueOf(c.getSessionId()));
                }

                break;
            // Data is routed by the full session id to its session.
            case 20:

                c = myConnections.get(Long.valueOf(anEvent.getSessionId()));

                if (c != null)
                {
                    c.handleData(anEvent.getEvent());
                }
                else
                {
                    // unknown session id sent by other realm so reject connection and let 
                    // them sort themselves out ... bit odd, but don't expect it to happen ! 
                    myPhysicalConnection.write(new nServerCommsEvent((byte) 16, anEvent
                            .getSessionId()));
                }

                break;
            // Any other command is silently ignored.
            default:
        }
    }

    public void run() 
    {
        nConstants.logger.warn("Starting inter-realm read thread:" + myRealm.getName());
        boolean reading = true;
        try 
        {
        	// Reconnection starts before the loop; the monitor then sets isConnected.
        	myPhysicalConnection.startReconnection();
            boolean connecting = false;

            while (reading) 
            {
                try 
                {

                	// While the link is down: if a connect cycle was in progress, wait for its
                	// task, tear down the sessions and retry; otherwise sleep in one-second waits.
                	while(!isConnected && !myPhysicalConnection.isClosed())
                	{
                	     if(connecting)
                	     {
                	    	 
                	    	 synchronized(this)
                	    	 {
                	    		 while (!connectionCompleted)
                                 {
                	    			 // Woken early by connectionComplete() or by the monitor's
                	    			 // notify.
                	    			 wait(1000);
                                 }
                	    	 }
                	    	 
                	    	 connecting = false;
                	    	 handleDisconnected();

                	    	 // if this has failed, retry 
                	    	 myPhysicalConnection.startReconnection();
                	     }
                	     else
                	     {
                	    	 synchronized(this)
                	    	 {
                	    	     wait(1000);
                	    	 }
                	     }
                	}
                    
                	// Runs once per transition to connected, because connecting stays true until
                	// the matching teardown.
                	if(isConnected && !connecting)
                	{
                		connecting = true;
                		handleConnected();
                	}

                	if (!myPhysicalConnection.isClosed()) {
                        try 
                        {
                            // Events that are not nServerCommsEvent are read and dropped.
                            nEvent anEvent = myPhysicalConnection.read();
                            if (anEvent instanceof nServerCommsEvent) 
                            {
                                processEvent((nServerCommsEvent) anEvent);
                            }
                        } 
                        catch (Exception ex)
                        {
                            // eof signaled so lets close down ... 
                            if( (ex instanceof EOFException) || 
                                    ex.getClass().toString().contains("ClosedChannelException"))
                            {
                            	nConstants.logger.error("Inter Realm communication to, " + myRealm.getName() + " closed by remote node");
                            }
                            else
                            {
                            	nConstants.logger.error(ex);
                            }

                            // we may have connected to remote, but although this link is not properly established, 
                            // assume reset is due to physical connection ... sort that out, then come back round 
                            // to this 

                            myPhysicalConnection.closeConnection();
                        }
                    }
                	
                	
                	// Clearing reading here is the only way out of the loop.
                	if(myPhysicalConnection.isClosed())
                	{
                		nConstants.logger.warn("Closed inter-realm read thread :" + myRealm.getName());
						reading = false;
                	}
                } 
                catch (Throwable ex) 
                {
                    // Any Throwable is swallowed so the thread keeps looping; the next pass
                    // reaches the isClosed check above.
                    if (myPhysicalConnection.isClosed()) 
                    {
                        nConstants.logger.warn("Closing inter-realm read thread :"+ myRealm.getName());
                    }
                }
            }
        } 
        finally 
        {
            nConstants.logger.warn("Exiting inter-realm read thread:" + myRealm.getName());
        }
    }

    /**
     * Returns if this queue would block on a write
     * 
     * @return
     */
    public boolean wouldBlock()
    {
        return myPhysicalConnection.wouldBlock();
    }

    void addResumeCallback(nFlowResumeCallback aCall)
    {
        myFlowList.add(aCall);
        // Registers the flow control manager on every call, so the manager is in place before any
        // resume is needed.
        myPhysicalConnection.addReconnectionHandler(myFlowControlMgr);
    }

    public void reconnect()
    {
        // Iterates over a snapshot. The array is sized before toArray; if the list shrank in
        // between, the extra slots are null, which the null check skips.
        nFlowResumeCallback[] list = new nFlowResumeCallback[myFlowList.size()];
        for(nFlowResumeCallback aCallback : myFlowList.toArray(list))
        {
           if(aCallback != null) 
           {
              aCallback.resume();
              // Each callback is resumed once and then removed.
              myFlowList.remove(aCallback);
           }
        }
    }

    /**
     * Adds a session connection callback into the multiplexer
     * 
     * @param aCall
     *            the connection call back
     * @throws IOException 
     */
    public void addConnectionCallback(nConnectionCallback aCall) throws IOException
    {
        myCallbacks.add(aCall);
        // A callback added while the link is already online is told at once, so it does not miss
        // the current connection.
        if(myPhysicalConnection.isOnline())
        {
            aCall.connected(myRealm, myPhysicalConnection.getSubject(), myPhysicalConnection.getConnectionId());
        }
    }

    /**
     * Removes the first instance of a session connection callback from the multiplexer
     * 
     * @param aCall
     *            the connection call back
     */
    void delConnectionCallback(nConnectionCallback aCall)
    {
        int pos = -1;
        for (int x = 0; x < myCallbacks.size(); x++)
        {
            // Matches by identity (==), not equals, and removes only the first match.
            if (myCallbacks.get(x) == aCall)
            {
                pos = x;
                break;
            }
        }

        if (pos != -1)
        {
            myCallbacks.remove(pos);
        }
    }

    /**
     * Returns if this link is currently online to another realm
     * 
     * @return is connected or not
     */
    public boolean isOnline()
    {
        return myPhysicalConnection.isOnline();
    }

    /**
     * Returns the socket write queue size for the connection to this realm
     * 
     * @return current socket queue size
     */
    public long getQueueSize()
    {
        return myPhysicalConnection.getQueueSize();
    }

    /**
     * Returns the underlying connection to this realm
     * 
     * @return connection
     */
    public fBaseConnection getConnection()
    {
        return myPhysicalConnection.getConnection();
    }

    /**
     * Returns the total count of events received on the physical connection
     * 
     * @return event count
     */
    public long getEventRxCount()
    {
        return myPhysicalConnection.getEventRxCount();
    }

    /**
     * Returns the total count of events sent on the physical connection
     * 
     * @return event count
     */
    public long getEventTxCount()
    {
        return myPhysicalConnection.getEventTxCount();
    }

    fMulticastClient createMulticastClient(fMulticastConfig aConf, cMulticastReader aHandler)
    {
        return myPhysicalConnection.createMulticastClient(aConf, aHandler);

    }

    /**
     * Bridges physical link events into the read thread, holding the multiplexer's monitor so that
     * notify wakes run's wait(1000).
     */
    private class PhysicalConnectionMonitor implements nConnectionStateListener {
    
        public PhysicalConnectionMonitor() {
    
        }
    
        public void connected() 
        {
            synchronized(nConnectionMultiplexer.this)
            {
                isConnected = true;
                nConnectionMultiplexer.this.notify();
            }
        }
    
        public void disconnected() 
        {
            synchronized(nConnectionMultiplexer.this)
            {
	            isConnected = false;
	            nConnectionMultiplexer.this.notify();
            }
        }
    
        /**
         * Does nothing; run detects closure through isClosed instead.
         */
        public void closed() 
        {
    
        }
    }

    /**
     * Releases the run loop waiting at its connectionCompleted check so the teardown of the
     * finished connect cycle can go ahead.
     */
    synchronized void connectionComplete()
    {
        connectionCompleted = true;
        notify();
        
    }
}

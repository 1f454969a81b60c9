/*
 * Keeps one link to one remote realm alive, whether the remote end dials in or this side dials
 * out, and hands each validated link to the owning nPhysicalConnection. Both paths meet in
 * handleConnection, where an atomic counter lets only one attempt proceed while any others close
 * their driver. establishConnection refuses a second link, runs the key exchange and version
 * exchange, wraps the driver in an fConnection, opens it on myPhysicalConnection and then cancels
 * the outgoing task. The inner task, run by fThreadScheduler, keeps dialing the remote realm's
 * interfaces on randomized delays until connected or until close() is called.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventInputStreamDebug;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fEventOutputStreamDebug;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;
import com.zalvavio.nirvana.server.security.nSecurityManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class nPhysicalConnectionFactory
{

    private final nSecureRealm myRemoteRealm;
    private final nSecurityManager mySecurityManager;
    private final nPhysicalConnection myPhysicalConnection;
    private final OutgoingConnectionTask myOutgoingConnectionTask;
    /**
     * Number of handleConnection calls now in progress; a call that raises it above 1 knows
     * another attempt is already running.
     */
    private final AtomicInteger myConnectionLatch;
    /**
     * Volatile because it is set by close() and read by the scheduler thread in startReconnection
     * and execute.
     */
    private volatile boolean isClosed;

    /**
     * Creates the outgoing task but does not schedule it; nothing dials out until
     * startReconnection is called.
     */
    nPhysicalConnectionFactory(nPhysicalConnection conn, nSecureRealm remoteRealm, nSecurityManager sm)
    {
        this.myPhysicalConnection = conn;
        this.myRemoteRealm = remoteRealm;
        this.mySecurityManager = sm;
        this.myOutgoingConnectionTask = new OutgoingConnectionTask();
        this.myConnectionLatch = new AtomicInteger(0);
        this.isClosed = false;
    }

    public void close()
    {
        nConstants.logger.info("Closing connection to " + myRemoteRealm.getName());
        // The flag is set before the task is removed, so a run that has already started sees it in
        // execute and skips the attempt. The current physical connection is not closed here.
        this.isClosed = true;
        myOutgoingConnectionTask.stopReconnection();
    }

    /**
     * The task ignores this call when it is already scheduled or the factory is closed, so
     * repeated calls add no second copy.
     */
    synchronized void startReconnection()
    {
        nConstants.logger.info("Starting reconnection to " + myRemoteRealm.getName());
        myOutgoingConnectionTask.startReconnection();
    }

    /**
     * Incoming path: betterEnd is false, and the caller's input stream is reused. Exceptions are
     * logged and reported as false; establishConnection has already tried to close the driver on
     * the way out.
     */
    boolean acceptRemoteDriver(fDriver driver, fEventInputStream input)
    {
        boolean result = false;
        try
        {
            nConstants.logger.log("Remote connection being established from " + myRemoteRealm.getName());
            result = this.handleConnection(driver, false, input);
        }
        catch (IOException ioException)
        {
            nConstants.logger.fatal("Failed to handle connection on driver=" + driver);
        }
        catch (Exception e)
        {
            nConstants.logger.fatal(e);
        }
        return (result);
    }

    /**
     * Example: an incoming and an outgoing driver arrive together; the first raises the counter to
     * 1 and goes on, the second sees 2, closes its driver and returns false. The finally block
     * lowers the counter for both, so it returns to 0 whichever way either call ends.
     */
    private boolean handleConnection(fDriver driver, boolean betterEnd, fEventInputStream input) throws Exception
    {
        try
        {
            int connCount = myConnectionLatch.incrementAndGet();
            if (connCount == 1)
            {
                return (this.establishConnection(driver, betterEnd, input));
            }
            else
            {
                driver.close();
                return (false);
            }
        }
        finally
        {
            myConnectionLatch.decrementAndGet();
        }
    }

    /**
     * Synchronized on the factory, so it also excludes startReconnection and disconnected while a
     * link is being set up.
     */
    private synchronized boolean establishConnection(fDriver driver, boolean betterEnd, fEventInputStream i) throws Exception
    {
        // Firstly, check existing connection
        if (myPhysicalConnection.isConnected())
        {
            // A live link always wins; the new driver is dropped rather than replacing it.
            nConstants.logger.fatal("Closing remote incoming connection to " + myRemoteRealm.getName() + " because we already have an active connection that is currently active");
            // A failure while closing is ignored because the result is false either way.
            try
            {
                driver.close();
            }
            catch (Exception e)
            {

            }
            return (false);
        }
        try
        {
            // Attempt to validate the new connection
            driver.setTimeout(nPhysicalConnectionConfig.getInstance().getRemoteEstablishmentTime());
            // The handshake runs under the establishment timeout set just above, not the normal
            // network timeout.
            fEventOutputStream o = new fEventOutputStream(driver.getOutputStream(), nPhysicalConnectionConfig.getInstance().getFactory());
            fEventInputStream input;
            // With no stream from the caller (the outgoing path), a buffered stream over the
            // driver is built, capped at cConstants.getMaxBufferSize() for the handshake.
            if (i == null)
            {
                input = new fEventInputStream(new BufferedInputStream(driver.getInputStream()), nPhysicalConnectionConfig.getInstance().getFactory(), cConstants.getMaxBufferSize());
            }
            else
            {
                input = i;
            }

            // Keeps the undecorated stream so the buffer limit below reaches it even when the
            // debug wrapper replaces input.
            final fEventInputStream baseInput = input;

            if (nConstants.debugStreams)
            {
                o = new fEventOutputStreamDebug(o);
                input = new fEventInputStreamDebug(input);
            }

            if (!validateLink(betterEnd, input, o))
            {
                driver.close();
                return (false);
            }

            // The size cap applies only until the peer is validated; the established link may
            // carry any size.
            baseInput.setMaxBufferSize(Integer.MAX_VALUE);

            // Switches from the establishment timeout to the normal one now that the handshake is
            // done.
            driver.setTimeout(nPhysicalConnectionConfig.getInstance().getDefaultNetworkTimeout());
            final fConnection conn = new fConnection(driver, o, input, nPhysicalConnectionConfig.getInstance().getFactory(), true, false, 3, false);

            nConstants.logger.info("nPhysicalConnection: Established connection with " + myRemoteRealm.getName());
            // The link is opened before the task is stopped; if the task runs in between,
            // reSchedule sees the connection and ends itself.
            myPhysicalConnection.openConnection(conn, driver, input);
            myOutgoingConnectionTask.stopReconnection();
            return (true);

        }
        catch (Exception e)
        {
            // Close errors are swallowed so the original exception is the one rethrown to
            // handleConnection.
            if (driver != null)
            {
                try
                {
                    driver.close();
                }
                catch (Exception ex)
                {

                }
            }
            throw e;
        }

    }

    /**
     * Fails only when the key exchange fails; differing release or protocol versions are logged as
     * warnings and the link is still accepted.
     */
    private boolean validateLink(boolean betterEnd, fEventInputStream i, fEventOutputStream o) throws Exception
    {
        boolean success = this.securityChallenge(betterEnd, i, o);
        if (!success)
        {
            nConstants.logger.log("Remote connection failed security challenge for " + myRemoteRealm.getName());

            return (false);
        }
        else
        {
            nConstants.logger.log("Trusted connection established for " + myRemoteRealm.getName());
            // Each side writes its release string and protocol version "1" and flushes before
            // reading the peer's two strings, so the read order matches the write order on the
            // other end.
            o.writeString(nRuntime.sReleaseDetails);
            o.writeString("1");
            o.flush();
            String remotedVersion = i.readString();
            String remoteProtocolVersion = i.readString();
            nConstants.logger.log("Remote realm " + myRemoteRealm.getName() + " has version number " + remotedVersion + " and inter-realm protocol version number "
                    + remoteProtocolVersion);
            if (!remotedVersion.equals(nRuntime.sReleaseDetails))
            {
                nConstants.logger.warn("Remote realm " + myRemoteRealm.getName() + " version number " + remotedVersion + " is different from the local realm's version number "
                        + nRuntime.sReleaseDetails);
            }
            if (!remoteProtocolVersion.equals("1"))
            {
                nConstants.logger.warn("Remote realm " + myRemoteRealm.getName() + " Inter Realm protocol version "
                        + remoteProtocolVersion + " is different from the local realm's protocol version "
                        + "1");
            }
        }
        return (true);
    }

    /**
     * betterEnd is true on the outgoing path and false on the incoming one and is passed to
     * KeyExchange as is. Every failure, IOException or any other Throwable, becomes false instead
     * of an exception.
     */
    private boolean securityChallenge(boolean betterEnd, fEventInputStream input, fEventOutputStream output)
    {

        try
        {
            mySecurityManager.KeyExchange(tlr.getInstance().getLocalRealm(), myRemoteRealm.getName(), input, output, betterEnd);
        }
        catch (IOException e)
        {
            // A message containing "Connection closed" is read as the remote realm hanging up and
            // is logged at info rather than fatal.
            if ((e.getMessage() != null) && (e.getMessage().contains("Connection closed")))
            {
                nConstants.logger.info("The remote realm," + myRemoteRealm.getName() + ", closed the connection during the security challenge");
            }
            else
            {
                nConstants.logger.fatal("PhysicalConnection failed on security challenge - " + e.getMessage());
            }
            return (false);
        }
        catch (Throwable t)
        {
            nConstants.logger.fatal("PhysicalConnection failed on security challenge - " + t.getMessage());
            return (false);
        }

        return (true);
    }

    /**
     * This event fires when the interface is notified that we are disconnected
     */
    public synchronized void disconnected()
    {
    }

    /**
     * Scheduled task that dials the remote realm. startReconnection queues it after a delay,
     * execute makes one attempt, and reSchedule then returns -1 once connected or a new random
     * delay otherwise.
     */
    public class OutgoingConnectionTask extends fScheduledTask
    {

        nPhysicalConnectionConfig config;
        /**
         * True while the task is queued with fThreadScheduler; read and written only inside this
         * task's synchronized methods.
         */
        private boolean scheduled;

        OutgoingConnectionTask()
        {
            // Runs on the connection pool taken from the shared configuration.
            super(nPhysicalConnectionConfig.getInstance().getConnectionPool());
            this.config = nPhysicalConnectionConfig.getInstance();
            this.scheduled = false;
        }

        synchronized void startReconnection()
        {
            if (!scheduled && (nPhysicalConnectionFactory.this.isClosed == false))
            {
                this.scheduled = true;
                long rescheduleTime = rescheduleTime();
                // Tie-break between the two realms: when the remote name sorts before the local
                // one, the first attempt waits twice the maximum attempt time instead of the
                // random delay. Example: local "b", remote "a" gives "a".compareTo("b") < 0, so
                // "b" waits longer while "a", seeing the opposite order, uses the normal delay.
                if (nPhysicalConnectionFactory.this.myRemoteRealm.getName().compareTo(tlr.getInstance().getLocalRealm()) < 0)
                {
                    rescheduleTime = 2 * this.config.getMaxTimoutForConnectionAttempt();
                }
                nConstants.logger.info("Scheduling connection to remote node " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + " in " + (rescheduleTime) + "ms");
                fThreadScheduler.getInstance().addTask(this, rescheduleTime);
            }
            else
            {
                nConstants.logger.debug("Not starting reconnection task to " + nPhysicalConnectionFactory.this.myRemoteRealm.getName()
                        + " since either closed or already scheduled");
            }
        }

        synchronized void stopReconnection()
        {
            // Removes the task only if it is queued, so calling this again or before any start
            // does nothing.
            if (scheduled)
            {
                this.scheduled = false;
                fThreadScheduler.getInstance().delTask(this);
            }
        }

        @Override
        public synchronized long reSchedule()
        {
            // Clears scheduled when it returns -1, so a later startReconnection after a disconnect
            // can queue the task again.
            if (nPhysicalConnectionFactory.this.myPhysicalConnection.isConnected())
            {
                this.scheduled = false;
                nConstants.logger.debug("Finished connecting to " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + ", since we are now connected");
                return (-1);
            }
            long rescheduleTime = rescheduleTime();
            nConstants.logger.debug("Rescheduling connection to " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + " in " + (rescheduleTime) + "ms");
            return (rescheduleTime);
        }

        @Override
        public void execute()
        {
            // Covers close() and server shutdown; no attempt is made, and reSchedule still decides
            // whether the task runs again.
            if (nPhysicalConnectionFactory.this.isClosed || cConstants.sShutdownActive)
            {
                return;
            }
            // When outgoing connects are disallowed, the run only logs and pauses one second; with
            // no link made, reSchedule keeps requeuing it.
            if (nPhysicalConnectionConfig.getInstance().getDisallowOutGoingConnects())
            {
                nConstants.logger.info("Configuration disallows outgoing connections to " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + ", Unable to establish connection");

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {

                }
            }
            else
            {
                nConstants.logger.info("PhysicalConnection: Establishing link with " + nPhysicalConnectionFactory.this.myRemoteRealm.getName());

                this.connect();
            }

        }

        private long rescheduleTime()
        {
            // Example: a random part of 500 plus a minimum of 2000 gives a 2500 ms wait.
            return (this.config.getNextRandomTime() + this.config.getMinTimoutForConnectionAttempt());
        }

        /**
         * Builds a list of interface strings for the remote realm, adds them to a driver factory
         * named after the local realm, and gives the first driver it gets to handleConnection as
         * the better end.
         */
        private void connect()
        {
            nConstants.logger.info("Attempting to connecting to remote node " + nPhysicalConnectionFactory.this.myRemoteRealm.getName());
            final String factoryName = "realm-" + tlr.getInstance().getLocalRealm();
            fDriverFactory factory = nJDKHelper.getConnectionFactory().create(factoryName);
            ArrayList conns = new ArrayList<String>();
            for (int i = 0; i < nPhysicalConnectionFactory.this.myRemoteRealm.getConnections().size(); i++)
            {
                try
                {
                    fConnectionDetails conn = (fConnectionDetails) nPhysicalConnectionFactory.this.myRemoteRealm.getConnections().elementAt(i);

                    // First pass takes only interfaces marked for inter-realm use; an entry that
                    // throws is logged and skipped.
                    if (conn.getAllowForInterRealm())
                    {
                        // For the two HTTP types, a socket interface of the matching kind (nsp for
                        // nhp, nsps for nhps) with the same host, port and file is added first.
                        // The HTTP entry itself follows only when the cluster configuration allows
                        // HTTP connections.
                        if ((conn.getType() == fConnectionDetails.s_nhp) || (conn.getType() == fConnectionDetails.s_nhps))
                        {
                            fConnectionDetails rhpConn = null;

                            if (conn.getType() == fConnectionDetails.s_nhp)
                            {
                                rhpConn = new fConnectionDetails(fConnectionDetails.s_nsp, conn.getHost(), conn.getPort(),
                                                conn.getFile());
                            }
                            else
                            {
                                rhpConn = new fConnectionDetails(fConnectionDetails.s_nsps, conn.getHost(), conn.getPort(),
                                                conn.getFile());
                            }

                            nConstants.logger.info("PhysicalConnection: Establishing link with " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + " rname - "
                                    + rhpConn.toString());

                            conns.add(rhpConn.toString());

                            if (!nClusterConfig.sDisallowHTTPConnections)
                            {
                                nConstants.logger.info("PhysicalConnection: Establishing link with " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + " rname - "
                                        + conn.toString());

                                conns.add(conn.toString());
                            }
                        }
                        else
                        {
                            nConstants.logger.info("PhysicalConnection: Establishing link with " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + " rname - "
                                    + conn.toString());

                            conns.add(conn.toString());
                        }
                    }
                }
                catch (java.lang.Exception q)
                {
                    nConstants.logger.fatal(q);
                }
            }

            // Fallback only when the first pass found nothing: the interfaces not marked for
            // inter-realm use are tried instead.
            if (conns.size() == 0)
            {
                nConstants.logger.info("PhysicalConnection: Can not locate any interface configured for inter realm connection, will try public interfaces");

                for (int i = 0; i < nPhysicalConnectionFactory.this.myRemoteRealm.getConnections().size(); i++)
                {
                    try
                    {
                        fConnectionDetails conn = (fConnectionDetails) nPhysicalConnectionFactory.this.myRemoteRealm.getConnections().elementAt(i);

                        if (!conn.getAllowForInterRealm())
                        {
                            nConstants.logger.info("PhysicalConnection: Establishing link with " + nPhysicalConnectionFactory.this.myRemoteRealm.getName() + " rname - "
                                    + conn.toString());

                            conns.add(conn.toString());
                        }
                    }
                    catch (java.lang.Exception q)
                    {
                        nConstants.logger.fatal(q);
                    }
                }
            }

            // Entries are added in list order; one that the factory rejects is logged and the rest
            // are still added.
            for (Object name : conns)
            {
                try
                {

                    nConstants.logger.info("Using " + (String) name + " for connection to remote node " + nPhysicalConnectionFactory.this.myRemoteRealm.getName());

                    factory.addConnection((String) name);
                }
                catch (fException e)
                {
                    nConstants.logger.fatal(e);
                }
            }

            try
            {
                final fDriver driver = factory.connect(4, true);
                nConstants.logger.debug("Established a connection to " + nPhysicalConnectionFactory.this.myRemoteRealm.getName());
                // betterEnd is true on this path. A refused link has its driver closed here, which
                // handleConnection may already have done.
                if (!nPhysicalConnectionFactory.this.handleConnection(driver, true, null))
                {
                    driver.close();
                }
            }
            catch (IOException e)
            {
                nConstants.logger.fatal("Connection failed with driver-factory=" + factory.getClass().getName() + "/" + factoryName + "/" + nPhysicalConnectionFactory.this.myRemoteRealm.getName()
                        + " - conns=" + conns.size() + "/" + conns);
            }
            catch (Throwable t)
            {
                nConstants.logger.info("Unable to connect to remote realm : " + nPhysicalConnectionFactory.this.myRemoteRealm.getName());
                nConstants.logger.debug(t);
            }
        }
    }
}

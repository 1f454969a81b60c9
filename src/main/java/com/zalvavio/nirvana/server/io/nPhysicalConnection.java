/*
 * Keeps one link to a remote realm open and re-opens it after it fails. The link can be made by
 * connecting out through connect, which execute calls, or by accepting a driver through
 * acceptRemoteDriver. Both paths meet in handleConnection, which runs the handshake, builds the
 * fConnection and wakes threads blocked in read or write. When a read fails, or reset is called,
 * startReconnection closes the link, tells the listener and schedules this task again after a
 * random delay. The isActive flag, guarded by the realm object's monitor, makes connect, execute
 * and accept back off while a handshake is running.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fSSLLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;
import com.zalvavio.nirvana.server.security.nSecurityManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class nPhysicalConnection extends fScheduledTask
{
  private static final nEventFactory myFactory;
  /**
   * Shared by the keep-alive tasks of every connection in the process.
   */
  private static final fThreadPool sMyKeepAliveThreadPool;
  private static final nSocketConnectionFactory mySocketFactory;
  private static final Random myRandom;
  /**
   * When true, connect waits one second and then gives up each time, so the link can only come up
   * when the remote side connects in.
   */
  private static boolean sDisallowOutGoingConnects = false;

  /**
   * @param sDisallowOutGoingConnects the sDisallowOutGoingConnects to set
   */
  public static void setDisallowOutGoingConnects(boolean sDisallowOutGoingConnects)
  {
    nPhysicalConnection.sDisallowOutGoingConnects = sDisallowOutGoingConnects;
  }

  /**
   * Timings in milliseconds: the random reconnection delay is drawn from the min and max values,
   * the establishment time covers the handshake, and the default timeout applies once the link is
   * up.
   */
  private static int sMyMinTime;
  private static int sMyMaxTime;
  private static int sMyEstablishmentTime;
  private static int sMyDefaultTimeout;
  /**
   * How many attempts are refused while a link is live before the existing link is torn down in
   * favour of the next one.
   */
  private static final int sMyReconnectAttempts = 20;
  /**
   * When true, write waits for the link to come up instead of returning at once, and resets the
   * link after sDelayWait milliseconds.
   */
  private static boolean sMyDelayOnWrite;
  private static int sMyDelayWait;

  /**
   * @return the sMyMinTime
   */
  public static int getMinTime()
  {
    return sMyMinTime;
  }

  /**
   * @param myMinTime the myMinTime to set
   */
  public static void setMinTime(int myMinTime)
  {
    sMyMinTime = myMinTime;
  }

  /**
   * @return the myMaxTime
   */
  public static int getMaxTime()
  {
    return sMyMaxTime;
  }

  /**
   * @param myMaxTime the myMaxTime to set
   */
  public static void setMaxTime(int myMaxTime)
  {
    sMyMaxTime = myMaxTime;
  }

  /**
   * @return the myEstablishmentTime
   */
  public static int getEstablishmentTime()
  {
    return sMyEstablishmentTime;
  }

  /**
   * @param myEstablishmentTime the myEstablishmentTime to set
   */
  public static void setEstablishmentTime(int myEstablishmentTime)
  {
    sMyEstablishmentTime = myEstablishmentTime;
  }

  /**
   * @return the myDefaultTimeout
   */
  public static int getDefaultTimeout()
  {
    return sMyDefaultTimeout;
  }

  /**
   * @param myDefaultTimeout the myDefaultTimeout to set
   */
  public static void setDefaultTimeout(int myDefaultTimeout)
  {
    sMyDefaultTimeout = myDefaultTimeout;
  }

  /**
   * @return the MyDelayOnWrite
   */
  public static boolean isDelayOnWrite()
  {
    return sMyDelayOnWrite;
  }

  /**
   * @param delayOnWrite the myDelayOnWrite to set
   */
  public static void setDelayOnWrite(boolean delayOnWrite)
  {
    sMyDelayOnWrite = delayOnWrite;
  }

  /**
   * @return the MyDelayWait
   */
  public static int getDelayWait()
  {
    return sMyDelayWait;
  }

  /**
   * @param myDelayWait the myDelayWait to set
   */
  public static void setDelayWait(int myDelayWait)
  {
    sMyDelayWait = myDelayWait;
  }

  /**
   * Creates the shared pools and socket factory, installs that factory in both login contexts so
   * their connections go through it, and sets the default timings.
   */
  static
  {
    myFactory = (nEventFactory) nEventFactory.getInstance(9);
    sMyKeepAliveThreadPool = new fThreadPool("Cluster KeepAlive", 4, 0, 0, 0, 8);
    sMyConnectionPool = new fThreadPool("Inter Realm Connection Pool", 2, 0, 0, 0, 10);
    mySocketFactory = new nSocketConnectionFactory();
    fDefaultLoginContext.myFactory = mySocketFactory;
    fSSLLoginContext.myFactory = mySocketFactory;
    // Mixing the pool's hash into the seed makes separate processes that start together less
    // likely to draw the same reconnection delays.
    myRandom = new Random(System.nanoTime() + sMyKeepAliveThreadPool.hashCode());
    sMyMinTime = 1000;
    sMyMaxTime = 20000;
    sMyEstablishmentTime = 30000;
    sMyDefaultTimeout = 120000;
    sMyDelayOnWrite = false;
    sMyDelayWait = 30000;
  }
  
  private final nSecureRealm myRemoteRealm;
  /**
   * Atomic so that read's failure path can tell from getAndSet whether it was the thread that
   * dropped the link and must start reconnection.
   */
  private final AtomicBoolean isConnected = new AtomicBoolean(false);
  private fConnection myConnection;
  private fDriver myDriver;
  private final nConnectionStateListener myListener;
  private final nSecurityManager mySecurityManager;
  private final nPhysicalKeepAlive myKA;
  private nAsyncReadNotification myReadNotification;
  private fEventInputStream myInputStream;
  private static final fThreadPool sMyConnectionPool;
  private long myLastSent;
  private long myLastReceived;
  /**
   * Advanced after each connect attempt and wrapped back to zero at the number of configured
   * interfaces.
   */
  private int myLastConnection;
  /**
   * Counts attempts refused while connected; handleConnection clears it whenever an attempt gets
   * past its checks.
   */
  private int myReconnectCount = 0;
  /**
   * True while this task is queued for reconnection, so that startReconnection does not queue it
   * twice; reSchedule clears it once connected.
   */
  private boolean scheduled = false;
  private boolean isClosed = false;
  /**
   * Lets only one thread at a time be inside the listener's disconnected callback.
   */
  private boolean isCallingDisconnected = false;
  private boolean isActive;
  /**
   * True while a live link is being replaced by a newer one; handshakes that arrive meanwhile are
   * refused.
   */
  private boolean isReconnecting = false;

  /**
   * Only the keep-alive task is scheduled here; this reconnection task is queued by
   * startReconnection.
   */
  public nPhysicalConnection(nSecureRealm realm, nConnectionStateListener listener, nSecurityManager secmgr)
  {
    super(sMyConnectionPool);

    myRemoteRealm = realm;
    myListener = listener;
    myDriver = null;
    myLastConnection = 0;
    this.mySecurityManager = secmgr;
    myKA = new nPhysicalKeepAlive(this);
    myKA.setThreadPool(sMyKeepAliveThreadPool);
    fThreadScheduler.getInstance().addTask(myKA, nPhysicalKeepAlive.getPingTime());
  }

  /**
   * Needs a driver attached by handleConnection first.
   */
  public fSubject getSubject()
  {
    return myDriver.getSubject();
  }

  public String getName()
  {
    return "I/O Inter Realm connection handler";
  }


  /**
   * Builds the candidate URL list from the remote realm's interfaces, feeds it to a new driver
   * factory, then connects and hands the driver to handleConnection. Failures are logged and not
   * thrown, so the scheduler retries through reSchedule.
   */
  private void connect()
  {

    String strName = "realm-" + tlr.getInstance().getLocalRealm();
    fDriverFactory f = nJDKHelper.getConnectionFactory().create(strName);
    Vector cons = new Vector();
    for (int i = 0; i< myRemoteRealm.getConnections().size(); i++)
    {
      try
      {
        fConnectionDetails det = (fConnectionDetails) myRemoteRealm.getConnections().elementAt(i);
        // Only interfaces marked for inter-realm use are taken in this first pass.
        if (det.getAllowForInterRealm()==false) continue;
        // Non-HTTP interfaces are used unchanged.
        if (det.getType() != fConnectionDetails.s_nhp && det.getType() != fConnectionDetails.s_nhps)
        {
          fLogger.println("PhysicalConnection: Establishing link with " + myRemoteRealm.getName() + " rname - " + det.toString());
          cons.add(det.toString());
        
        }
        else 
        {
          // Tunnelled interfaces are also tried as plain socket interfaces
          fConnectionDetails socketDet;
          if (det.getType() == fConnectionDetails.s_nhp) 
          {
             socketDet = new fConnectionDetails(fConnectionDetails.s_nsp,det.getHost(),det.getPort(),det.getFile());
          }
          else
          {
             socketDet = new fConnectionDetails(fConnectionDetails.s_nsps,det.getHost(),det.getPort(),det.getFile());  
          }
          fLogger.println("PhysicalConnection: Establishing link with " + myRemoteRealm.getName() + " rname - " + socketDet.toString());
          cons.add(socketDet.toString());
          
          // The HTTP form is added after the plain socket form, so it follows it in the list.
          if (!nClusterConfig.sDisallowHTTPConnections) 
          {
            fLogger.println("PhysicalConnection: Establishing link with " + myRemoteRealm.getName() + " rname - " + det.toString());
            cons.add(det.toString());
          }
          
        }
      }
      catch (Exception e)
      {
        fLogger.println(fLogger.sFatal, e);
      }
    }
    // Public interfaces are used only when no interface is marked for inter-realm use.
    if (cons.size() ==0)
    {
      fLogger.println("PhysicalConnection: Can not locate any interface configured for interealm connection, will try public interfaces");
      for (int i = 0; i< myRemoteRealm.getConnections().size(); i++)
      {
        try
        {
          fConnectionDetails det = (fConnectionDetails) myRemoteRealm.getConnections().elementAt(i);
          if (det.getAllowForInterRealm()) continue;
          fLogger.println("PhysicalConnection: Establishing link with " + myRemoteRealm.getName() + " rname - " + det.toString());
          cons.add(det.toString());
        }
        catch (Exception e)
        {
          fLogger.println(fLogger.sFatal, e);
        }
      }
    }
    for (int i = 0; i< cons.size();i++)
    {
      try
      {
        f.addConnection((String) cons.elementAt(i));
      }
      catch (fException e)
      {
        fLogger.println(fLogger.sFatal, e);
      }
    }
    
    try
    {
      // An incoming handshake is already running, so this attempt is dropped; the candidates added
      // above are not used.
      synchronized (myRemoteRealm)
      {
        if (isActive) return;
      }
      if (sDisallowOutGoingConnects)
      {
        Thread.sleep(1000);
        throw new IOException("Not attempting connection as we have disallow out going connection set");
      }
      
      fDriver conn = f.connect(4, true);
      // On false the driver is closed here; if handleConnection throws instead, it has already
      // closed the driver itself.
      if (handleConnection(conn, true, null) != true)
      {
        conn.close();
      }
    }
    catch (IOException e)
    {
      fLogger.println(fLogger.sFatal, "Connection failed with driver-factory=" + f.getClass().getName() + "/" + strName + "/" + myRemoteRealm.getName() + " - conns=" + cons.size() + "/" + cons); //$NON-NLS-1$
    }
    catch (Throwable e)
    {
      fLogger.println(fLogger.sInformative,"Unable to connect to remote realm : "+ myRemoteRealm.getName());
      fLogger.println(fLogger.sSuccess, e);
    }
    // With three interfaces this runs 0, 1, 2, 0 across attempts.
    myLastConnection++;
    if (myLastConnection == myRemoteRealm.getConnections().size())
      myLastConnection =0;
  }

  /**
   * Entry point for a driver accepted elsewhere, together with the input stream already opened on
   * it. Returns true only when the handshake completes; the driver is closed if another handshake
   * is already running.
   */
  public boolean acceptRemoteDriver(fDriver t, fEventInputStream inputStream)
  {
    boolean accepted = false;
    try
    {
      synchronized (myRemoteRealm)
      {
        if (isActive)
        {
          fLogger.println(fLogger.sSecurity, "Remote connection already established from " + myRemoteRealm.getName());
          t.close();
          return false;
        }
      }
      fLogger.println(fLogger.sSecurity, "Remote connection being established from " + myRemoteRealm.getName());
      return handleConnection(t, false, inputStream);
    }
    catch (IOException e)
    {
      fLogger.println(fLogger.sFatal, "Failed to handle connection on driver=" + t);
    }
    catch (Exception e)
    {
      fLogger.println(fLogger.sFatal, e);
    }
    return accepted;
  }

  /**
   * Returns false after closing the driver when the attempt is refused or fails the handshake.
   * Throws after closing the driver on any other error. isActive is cleared on every exit path.
   */
  private boolean handleConnection(fDriver t, boolean originator, fEventInputStream inputStream) throws Exception
  {
    boolean closeExisting = false;
    try
    {
      synchronized (this)
      {
        synchronized (myRemoteRealm)
        {
          // Set before the checks so that connect, execute and accept back off at once.
          isActive = true;
        }
        if(isReconnecting)
        {
          fLogger.println(fLogger.sSecurity, "Remote connection currently being established from " + myRemoteRealm.getName());
          t.close();
          return false;
        }
        
        // With a live link, the first 20 attempts are each refused and counted. The 21st finds the
        // count at 20, takes the branch below and replaces the link.
        if (isConnected.get() && myReconnectCount < sMyReconnectAttempts)
        {
          myReconnectCount++;
          fLogger.println(fLogger.sSecurity, "Remote connection already established from " + myRemoteRealm.getName());
          t.close();
          return false;
        }
        else if (myReconnectCount >= sMyReconnectAttempts && isConnected.get())
        {
          isReconnecting = true;
          closeExisting = true;
        }
        myReconnectCount = 0;
      }

      // The reset runs outside this monitor, so the listener's disconnected callback is not made
      // while holding it.
      if (closeExisting)
      {
        if(fLogger.canLog(fLogger.sSecurity)) fLogger.println(fLogger.sSecurity, "Resetting existing connection since remote node "+myRemoteRealm.getName()+" is establishing new connection");
        reset();
      }

      synchronized (this)
      {
        myDriver = t;
        // The short establishment timeout covers only the handshake; it is raised to the default
        // timeout once validateLink succeeds.
        myDriver.setTimeout(sMyEstablishmentTime);
        fEventOutputStream outputStream = new fEventOutputStream(myDriver.getOutputStream(), myFactory);
        // Reuses the acceptor's stream instead of wrapping the driver again, and lifts its buffer
        // limit to match the stream built in the other branch.
        if (inputStream != null)
        {
          myInputStream = inputStream;
          myInputStream.setMaxBufferSize(Integer.MAX_VALUE);
        }
        else
        {
          myInputStream = new fEventInputStream(new BufferedInputStream(myDriver.getInputStream()), myFactory, Integer.MAX_VALUE);
        }

        if (!validateLink(originator, myInputStream, outputStream)) return false;

        myDriver.setTimeout(sMyDefaultTimeout);
        // With async drivers, readEvent waits on this notification object instead of blocking in
        // the stream.
        if (myDriver.supportAsyncReading())
        {
          myReadNotification = new nAsyncReadNotification();
          myDriver.registerListener(myReadNotification);
        }
        else
          myReadNotification = null;

        myConnection = new fConnection(myDriver,outputStream,myInputStream,myFactory, true, false, 3, false);
        fLogger.println("nPhysicalConnection: " + "Established connection with " + myRemoteRealm.getName());

        isConnected.getAndSet(true);
        
        isReconnecting = false;

        // Wakes threads waiting in read, write or read's failure path now that isConnected is
        // true.
        notifyAll();
        
      }
      
      myListener.connected();

      // Both times start fresh, so the keep-alive does not reset a new link because of stale
      // values from the old one.
      myLastSent = fTimer.currentTimeMillis();
      myLastReceived = myLastSent;
    }
    catch (Exception ex)
    {

      isConnected.getAndSet(false);
      if (myDriver != null)
      {
        try
        {
          myDriver.close();
        }
        catch (Exception e)
        {
        }
      }
      throw ex;
    }
    finally
    {
      if(closeExisting)
      {
        synchronized(this)
        {
          isReconnecting = false;
        }
      }
      
      synchronized (myRemoteRealm)
      {
        isActive = false;
      }
    }

    return true;
  }

  /**
   * A negative timeout means wait with no limit. When not connected, the event is left unsent
   * unless delay-on-write is set; then the method waits in one-second steps. Example with the
   * default 30000 ms wait: after thirty waits without a link it calls reset and returns, still
   * without sending.
   */
  public void write(nEvent event, long timeout) throws IOException
  {
    boolean isSent = false;
    if (cConstants.veryVerboseDebug)
      synchronized (System.err)
      { System.err.println("\n\nTCP Write " + event.toString()); }
    if(timeout < 0) timeout = Long.MAX_VALUE;
    int waited = 0;
    synchronized (this)
    {
      if(!isConnected.get())
      {
        fLogger.println(fLogger.sLog, "Delaying inter realm communications to " + getRealm().getName());
        if(!sMyDelayOnWrite)
        {
          return;
        }
        else
        {
          while(!isConnected.get())
          {
            if (isClosed) return;
            try
            {
              wait(1000);
              timeout -= 1000;
              if(timeout<0) return;
              waited += 1000;
              if(waited < sMyDelayWait)
              {
                continue;
              }
              reset();
              fLogger.println(fLogger.sLog, "Restarting inter realm communications to " + getRealm().getName());
              return;
            }
            catch(InterruptedException ie){}
          }
        }
      }
    }
    // Each pass sends, returns or throws. An IOException after close returns quietly, and other
    // exceptions are wrapped as IOException.
    while (!isSent && !isClosed)
    {

      try
      {
        writeEvent(event);
        isSent = true;
        myLastSent = fTimer.currentTimeMillis();
      }
      catch (IOException ex)
      {
        if (isClosed)
        {
          return;
        }
        else
        {
          throw ex;
        }
      }
      catch (Exception ex2)
      {
        throw new IOException(ex2);
      }
    }
  }

  /**
   * Clears isConnected first so read and write treat the link as down, then closes it and
   * schedules reconnection.
   */
  public void reset()
  {
    isConnected.getAndSet(false);
    startReconnection();
    fLogger.println(fLogger.sFailure, "Inter Realm communication to, " + myRemoteRealm.getName() + ", being reset by local realm ");
  }

  /**
   * Blocks until connected and returns the next non-ping event, or null once closed. After a
   * failure, only the thread that cleared isConnected starts reconnection. Any other failing
   * reader waits for handleConnection or close to call notifyAll, then reads again.
   */
  public nEvent read()
  {
    nEvent oe = null;

    synchronized (this)
    {
      while (!isConnected.get())
      {
        if (isClosed)
        {
          return null;
        }
        else
        {
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }

    while (oe == null && !isClosed)
    {
      try
      {
        oe = readEvent();
        myLastReceived = fTimer.currentTimeMillis();
        // Pings are consumed here and never handed to the caller
        if (oe.getId() == nEventFactory.INTER_REALM_PING) oe = null;
      }
      catch (Exception ex)
      {
        oe = null;

        if (!isClosed)
        {
          // The exception class is matched by name, so channel closures are logged like an end of
          // file.
          if (ex instanceof EOFException || ex.getClass().toString().contains("ClosedChannelException"))
          {
            fLogger.println(fLogger.sFailure, "Inter Realm communication to, " + myRemoteRealm.getName() + ",closed during read due to End Of File received");
          }
          else
          {
            fLogger.println(fLogger.sFailure, ex);
          }
          if (isConnected.getAndSet(false))
          {
            startReconnection();
          }
          else
          {
            try
            {
              synchronized (this)
              {
                wait();
              }
            }
            catch (InterruptedException e)
            {
            }
          }
        }
        else
        {
          return null;
        }
      }
    }
    return oe;
  }

  /**
   * Synchronized so that concurrent writers do not interleave events on the connection.
   */
  private synchronized void writeEvent(nEvent e) throws Exception
  {
    if (e.isSynchronous())
    {
      myConnection.write(e);
    }
    else
    {
      myConnection.writeDelay(e);
    }

  }

  /**
   * For async drivers, asks the driver to resume when the buffer is empty, then waits in
   * one-second slices until data arrives or the notifier is closed. After a read it resumes the
   * driver again if the buffer has drained.
   */
  private nEvent readEvent() throws Exception
  {
    if (myReadNotification != null)
    {
      synchronized (myReadNotification)
      {
        if (myInputStream.available() == 0)
        {
          myDriver.resumeReading();
        }

        while (myInputStream.available() == 0 && !myReadNotification.isClosed())
        {
          myReadNotification.wait(1000);
        }
      }
    }
    fBaseEvent o = myConnection.read();
    if (myReadNotification != null && myInputStream.available() == 0)
    {
      myDriver.resumeReading();
    }
    if (cConstants.veryVerboseDebug)
      synchronized (System.err)
      { System.err.println("\n\nTCP Read " + o.toString()); }
    return (nEvent) o;
  }

  /**
   * With the security handshake on, runs the key exchange and closes the driver if it fails.
   * Otherwise it only sends the local realm name and reads nothing back. Returns false only after
   * closing the driver.
   */
  private boolean validateLink(boolean clientSide, fEventInputStream inputStream, fEventOutputStream outputStream) throws Exception
  {
    if (cConstants.enableSecurityHandshake())
    {
      boolean accepted = securityChallenge(clientSide, inputStream, outputStream);
      if (accepted == false)
      {
        fLogger.println(fLogger.sSecurity, "Remote connection failed security challenge for " + myRemoteRealm.getName());
        myDriver.close();
        return false;
      }
      fLogger.println(fLogger.sSecurity, "Trusted connection established for " + myRemoteRealm.getName());
    }
    else
    {
      outputStream.writeString(tlr.getInstance().getLocalRealm());
      outputStream.flush();
      fLogger.println(fLogger.sSecurity, "Connection established for " + myRemoteRealm.getName());
    }

    return true;
  }

  /**
   * Any throwable from the key exchange yields false. Failures whose message contains "Connection
   * closed", or that have no message, are not logged.
   */
  private boolean securityChallenge(boolean clientSide, fEventInputStream inputStream, fEventOutputStream outputStream)
  {
    try
    {
      mySecurityManager.KeyExchange(tlr.getInstance().getLocalRealm(), myRemoteRealm.getName(), inputStream, outputStream, clientSide);
      return true;
    }
    catch (Throwable t)
    {
      if (t.getMessage() != null && !t.getMessage().contains("Connection closed"))
      {
        if (t instanceof IOException)
          fLogger.println(fLogger.sFatal, "PhysicalConnection failed on security challenge - " + t); //$NON-NLS-1$
        else
          fLogger.println(fLogger.sFatal, t);
      }
    }
    return false;
  }

  /**
   * Does nothing after close. Closes the current connection and ignores errors. Calls disconnected
   * unless another thread is already doing so, or no driver was ever attached. Then queues this
   * task, unless it is already queued, using the random delay or sMyMinTime when that delay is -1.
   */
  public void startReconnection()
  {
    if (isClosed) return;

    try
    { if (myConnection != null) myConnection.close(); }
    catch (Exception e)
    { }
    boolean doit = true;

    synchronized (this)
    {
      if (isCallingDisconnected)
        doit = false;
      else
        isCallingDisconnected = true;
    }
    try
    {
      if (myListener != null && myDriver != null && doit) myListener.disconnected();
    }
    catch (Exception ex)
    {
      fLogger.println(fLogger.sFatal, "Failure on listener disconnect - "+ex);
    }
    finally
    {
      if (doit)
      {
        synchronized (this)
        {
          isCallingDisconnected = false;
        }
      }
    }

    synchronized (this)
    {
      if (scheduled == true)
      {
        return;
      }
      else
      {
        scheduled = true;
      }
      long time = rescheduleTime();
      if (time < 0)
        fThreadScheduler.getInstance().addTask(this, sMyMinTime);
      else
        fThreadScheduler.getInstance().addTask(this, time);
    }
  }

  /**
   * Once connected, returns -1 and clears scheduled so that a later startReconnection can queue
   * the task again. After close it returns the -1 that rescheduleTime gives.
   */
  public synchronized long reSchedule()
  {
    if (isConnected.get())
    {
      scheduled = false;
      return -1;
    }
    else
    {
      long time = rescheduleTime();
      // While not closed, a -1 still retries after sMyMinTime, as in startReconnection.
      if (time < 0 && !isClosed) return sMyMinTime;
      return time;
    }
  }

  /**
   * Gives -1 when closed, while a handshake runs, or while the connection is still alive.
   * Otherwise it gives min plus a random value below max: with the defaults, nextInt(20000) yields
   * 0 to 19999, so the delay falls between 1000 and 20999 ms.
   */
  private long rescheduleTime()
  {
    if (isClosed||isActive) return -1;
    int dur = sMyMinTime + myRandom.nextInt(sMyMaxTime);
    if ((myConnection != null && myConnection.isAlive() == true)) return -1;
    return dur;
  }

  /**
   * Connects only when not connected and no handshake is running.
   */
  public void execute()
  {
    if (isConnected.get() == false)
    {
      synchronized (myRemoteRealm)
      {
        if (isActive) return;
      }
      fLogger.println("PhysicalConnection: Establishing link with " + myRemoteRealm.getName());
      connect();
    }
  }

  /**
   * Sets the flag before waking waiters, so that read, write and the reschedule paths see it and
   * stop. It also removes the keep-alive task.
   */
  public void close()
  {
    isClosed = true;
    if (isConnected.get()) myConnection.close();
    synchronized(this)
    {
      notifyAll();
    }
    myListener.closed();
    fThreadScheduler.getInstance().delTask(myKA);
  }

  public boolean isOnline()
  {
    return isConnected.get();
  }

  /**
   * Needs an established connection.
   */
  public void setBufferSize(int size)
  {
    myConnection.setBufferSize(size);
  }

  public fBaseConnection getConnection()
  {
    return myConnection;
  }

  public nSecureRealm getRealm()
  {
    return myRemoteRealm;
  }

  /**
   * Needs an established connection.
   */
  public boolean wouldBlock()
  {
    return myConnection.wouldBlock();
  }

  /**
   * @return isClosed;
   */
  public boolean isClosed()
  {
    return isClosed;
  }

  /**
   * @return time the last event was sent
   */
  public long getLastSent()
  {
    return myLastSent;
  }

  /**
   * @return time data was last received
   */
  public long getLastReceived()
  {
    return myLastReceived;
  }

  /**
   * The monitor that readEvent waits on; dataReady wakes one waiting reader, and close also ends
   * the wait loop.
   */
  private static class nAsyncReadNotification implements fAsyncReadListener
  {
    private boolean isClosed = false;

    public nAsyncReadNotification()
    {
    }

    public boolean isClosed()
    {
      return isClosed;
    }

    public void dataReady() throws IOException
    {
      synchronized (this)
      {
        notify();
      }
    }

    public void close()
    {
      isClosed = true;
      synchronized (this)
      {
        notify();
      }
    }
  }
  
}

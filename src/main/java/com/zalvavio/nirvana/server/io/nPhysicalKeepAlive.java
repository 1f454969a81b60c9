/*
 * Runs one keep-alive task per connection on the shared keep-alive pool, repeating every ping
 * interval until the connection is closed. While the link is online it sends a ping when nothing
 * has been sent for longer than the ping interval. It resets the link when nothing has been
 * received for longer than the reset time. The defaults are 10000 and 35000 ms, which the
 * ClusterPingTime and ClusterResetTime system properties can override.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.nirvana.server.events.nInterRealmPing;

import java.io.IOException;

public class nPhysicalKeepAlive extends fScheduledTask
{

  private static long myPingTime = 10000L;
  private static long myResetTime = 35000L;
  private nPhysicalConnection myConnection;
  private nInterRealmPing myPing;
  /**
   * Runs setupDefaults when the class loads. A property value that fails to parse leaves its
   * default in place.
   */
  public static boolean setUp = setupDefaults();

  public static long getPingTime()
  {
    return myPingTime;
  }

  public static void setPingTime(long pingTime)
  {
    myPingTime = pingTime;
  }
  
  public static long getResetTime()
  {
    return myResetTime;
  }

  public static void setResetTime(long resetTIme)
  {
    myResetTime = resetTIme;
  }

  public static boolean setupDefaults()
  {
    String clusterPingTime = System.getProperty("ClusterPingTime", myPingTime+"");
    try
    {
      myPingTime = Long.parseLong(clusterPingTime);
    }
    catch(Throwable t)
    {}
    
    String clusterResetTime = System.getProperty("ClusterResetTime", myResetTime+"");
    try
    {
      myResetTime = Long.parseLong(clusterResetTime);
    }
    catch(Throwable t)
    {}
    
    return true;
  }
  
  public nPhysicalKeepAlive(nPhysicalConnection conn)
  {
    myConnection = conn;
    myPing = new nInterRealmPing();
  }

  public long reSchedule()
  {
    if (myConnection.isClosed())
    {
      return -1;
    }
    else
    {
      return myPingTime;
    }
  }

  public void execute()
  {
    if(myConnection.isOnline())
    {
      // Example: with last sent at 100000 and a 10000 ms interval, a ping goes out on the first
      // run after 110000. It is written with no time limit.
      if(myConnection.getLastSent() + myPingTime < fTimer.currentTimeMillis())
      {
        try
        {
          myConnection.write(myPing,-1);
        }
        catch (IOException e)
        {
          String name = (myConnection.getSubject() != null)?myConnection.getSubject().toString() + " : "+myConnection.getRealm().getName():myConnection.getRealm().getName();
          fLogger.log.report(fLogger.sFatal, "nPhysicalKeepAlive : Failed to write to keep alive to connection " + name + ", delaying keep alive write for " + myPingTime);
        }
      }
      // read updates the received time for pings too, so pings from the remote side keep the link
      // alive. Example: last received at 100000 with the default reset time leads to a reset after
      // 135000.
      if(myConnection.getLastReceived() + myResetTime < fTimer.currentTimeMillis())
      {
        try
        {
          fLogger.log.report(fLogger.sFatal,"nPhysicalKeepAlive : Terminating inactive cluster inter realm link due to no data received "+((myConnection.getSubject() != null)?myConnection.getSubject().toString() + " : "+myConnection.getRealm().getName():myConnection.getRealm().getName()));
        }
        catch (Exception e)
        {
          fLogger.log.report(fLogger.sFatal,"nPhysicalKeepAlive : Exception terminating inactive cluster inter realm link due to no data received");
          fLogger.log.report(fLogger.sFatal, e);
        }
        myConnection.reset();
      }
    }
  }
}

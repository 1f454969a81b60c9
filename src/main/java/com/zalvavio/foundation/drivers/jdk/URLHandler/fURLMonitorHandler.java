/*
 * Wraps another URL handler and watches its close and flush calls for hangs. Before delegating
 * close or startFlush, the wrapper stamps the current tick count and adds itself to a shared
 * static list, and it removes itself when close returns or when endFlush is called. A single
 * daemon monitor thread, created by the first wrapper, scans the list and aborts the inner handler
 * of any entry that has stayed listed too long. Most other calls pass straight through to the
 * wrapped handler.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

public class fURLMonitorHandler implements fURLHandler
{
  private static fURLRequestMonitor myMonitor;
  /**
   * Shared by all wrappers, and also the lock that guards both the list and the creation of
   * myMonitor.
   */
  private static Vector myDisconnectList = new Vector();
  private long myDisconnectTime;
  private fURLHandler myHandler;

  public fURLMonitorHandler(fURLHandler aHandler)
  {
    super();

    // The monitor is created under the list's lock, so concurrent constructors start only one
    // thread. It is cleared if that thread is interrupted, and the next constructor then starts a
    // new one.
    synchronized (myDisconnectList)
    {
      if (myMonitor == null)
        myMonitor = new fURLRequestMonitor();
    }
    myHandler = aHandler;
  }

  public void close()
  {
    synchronized (myDisconnectList)
    {
      // The stamp is taken before delegating, so a close that blocks stays listed with its start
      // time, and the monitor can abort the inner handler while this call is still waiting.
      myDisconnectTime = fTimer.getTicks();
      myDisconnectList.addElement(this);
    }
    myHandler.close();
    synchronized (myDisconnectList)
    {
      myDisconnectList.remove(this);
    }
  }

  public void setReadTimeOut(int theValue)
  {
    myHandler.setReadTimeOut(theValue);

  }

  public void setRequestProperty(String aKey, String aValue)
  {
    myHandler.setRequestProperty(aKey, aValue);
  }

  public String getHeaderField(String strTxt)
  {
    return myHandler.getHeaderField(strTxt);
  }

  public String getHeaderField(int cnt)
  {
    return myHandler.getHeaderField(cnt);
  }

  public InputStream getInputStream() throws IOException
  {
    return myHandler.getInputStream();
  }

  public void startFlush()
  {
    synchronized (myDisconnectList)
    {
      myDisconnectTime = fTimer.getTicks();
      myDisconnectList.addElement(this);
    }
    myHandler.startFlush();
  }

  public void endFlush()
  {
    myHandler.endFlush();
    synchronized (myDisconnectList)
    {
      myDisconnectList.remove(this);
    }
  }

  public void setDoInput(boolean bValue)
  {
    myHandler.setDoInput(bValue);

  }

  public void setDoOutput(boolean bValue)
  {
    myHandler.setDoOutput(bValue);
  }

  public void setDefaultUseCaches(boolean bValue)
  {
    myHandler.setDefaultUseCaches(bValue);
  }

  public void setUseCaches(boolean bValue)
  {
    myHandler.setUseCaches(bValue);
  }

  public OutputStream getOutputStream() throws ConnectException, IOException
  {
    return myHandler.getOutputStream();
  }

  public void connect() throws IOException
  {
    myHandler.connect();

  }

  public fHTTPResponse isResponseOK() throws IOException
  {
    return myHandler.isResponseOK();
  }

  public void abort()
  {
    myHandler.abort();
  }
  
  public void setConnectTimeOut(int theValue)
  {
  }
  
  private static class fURLRequestMonitor extends fThread
  {
    public fURLRequestMonitor()
    {
      setDaemon(true);
      setName("URLDriver-RequestMonitor");
      start();
    }

    public void run()
    {
      int iTicker = 0;
      
      while (true)
      {
        // Any other error in a pass is swallowed so the monitor keeps running.
        try
        {
          iTicker++;

          // The loop wakes every 10 seconds and scans only on every third wake, so each entry is
          // checked about every 30 seconds. An entry is aborted at the first scan after its stamp
          // is more than 60,000 ticks old.
          if (iTicker==3)
          {
            iTicker=0;
            // A copy taken under the list's own lock, so close and endFlush may remove entries
            // while it is scanned.
            Object[] aList = myDisconnectList.toArray();
            for (int i=0;i<aList.length;i++)
            {
              fURLMonitorHandler f = (fURLMonitorHandler)aList[i];
              if (f.myDisconnectTime+(60*1000)<fTimer.getTicks())
              {
                fLogger.println("fURLDriver : Stuck in disconnect call for 60 seconds... this is bad... Attempting a manual disconnect");
                // The entry stays listed until the blocked call returns, so later scans may abort
                // it again.
                f.abort();
              }
            }
          }
          
          try
          {
            Thread.sleep(10*1000);
          } catch (InterruptedException e)
          {
            synchronized(myDisconnectList)
            {
              myMonitor = null;
              return;
            }
          } 
        }catch (Throwable t) {}
      }
    }
  }
}

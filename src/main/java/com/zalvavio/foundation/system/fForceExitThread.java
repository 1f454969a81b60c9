/*
 * A daemon watchdog that starts itself on construction, sleeps for the given milliseconds (5000 by
 * default), logs the optional message, then calls System.exit(1) unless cancel() ran first.
 */
package com.zalvavio.foundation.system;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

public class fForceExitThread extends fThread
{
  long delayTime = 5000;
  volatile String message = null;
  volatile boolean cancel = false;

  public fForceExitThread()
  {
    this(5000);
  }

  public fForceExitThread(long howLong)
  {
    super();

    delayTime = howLong;
    setDaemon(true);
    start();
  }

  public fForceExitThread(int howLong, String msg)
  {
    this(howLong);
    // Set after start(); volatile lets run see it when it wakes.
    message = msg;
  }

  public void cancel()
  {
    cancel = true;
  }

  public void run()
  {
    try
    {
      Thread.sleep(delayTime);
    }
    catch (Exception e) {}

    if (message != null)
      fLogger.println(fLogger.sLog, message);

    if (cancel == false)
      System.exit(1);
  } 
}

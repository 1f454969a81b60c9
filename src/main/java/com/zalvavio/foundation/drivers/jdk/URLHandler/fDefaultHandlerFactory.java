/*
 * Chooses a handler class once per factory by probing the type of the first URL's connection, then
 * builds a new handler for each request and may wrap it in a monitoring handler. The probe result
 * is cached in isMSJVM under the factory's lock, so later calls reuse it without opening an extra
 * connection.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.SSLSocketFactory;

public class fDefaultHandlerFactory implements fURLHandlerFactory
{
  private static boolean sMonitorURLConnections = false;
  private boolean isMSJVM = false;
  private boolean isFirst = true;

  public fDefaultHandlerFactory()
  {
    super();
  }

  /*
   * (non-Javadoc)
   * @see
   * com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandlerFactory#getHandler
   * (com.zalvavio.foundation.drivers.jdk.URLHandler.fURL, javax.net.ssl.SSLSocketFactory)
   */
  @Override
  public fURLHandler getHandler(fURL theURL, SSLSocketFactory aSf) throws IOException
  {
    fURLHandler aHandler = loadSpecificHandler(theURL, aSf);

    // With this flag set, close and flush calls on the handler are timed by the monitor thread.
    if (sMonitorURLConnections)
      aHandler = new fURLMonitorHandler(aHandler);

    return aHandler;

  }

  protected fURLHandler loadSpecificHandler(fURL theURL, SSLSocketFactory aSf) throws IOException
  {
    synchronized(this)
    {
      if (isFirst)
      {
        // The probe opens a connection only on the first successful call; if openConnection
        // throws, isFirst stays true and the next call probes again. Once set, the result picks
        // the handler class for every later URL, whatever its scheme.
        URLConnection aCon = theURL.getURL().openConnection();
        isMSJVM = (!(aCon instanceof HttpURLConnection));
        isFirst = false;
      }
    }

    if (isMSJVM) 
      return new fDefaultMSURLHandler(theURL.getURL(),aSf);

    return new fDefaultSunURLHandler(theURL.getURL(),aSf);

  }

}

/*
 * Holds the URLConnection and the lazily fetched input and output streams that the concrete
 * handlers share, and passes request settings and header lookups straight to the connection.
 * Subclasses set con in their constructors, and the setters and header lookups call it directly,
 * so it must be set before they are used.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public abstract class fDefaultURLHandler implements fURLHandler
{
  protected boolean isClosed = false;
  protected URLConnection con;
  protected InputStream myIs;
  protected OutputStream myOs;

  /**
   * Sets the read timeout.
   * @param theValue the read timeout to set
   */
  public void setReadTimeOut(int theValue)
  {
    // Timeouts are applied only to HTTP connections; for any other connection type the call does
    // nothing.
    if (con instanceof HttpURLConnection)
    {
      HttpURLConnection aTheCon = (HttpURLConnection)con;
      fJDKHelper.setupURLTimeouts(aTheCon, theValue);
    }
    
  }

  public void setRequestProperty(String aKey, String aValue)
  {
    con.setRequestProperty(aKey, aValue);
  }

  public String getHeaderField(String strTxt)
  {
    return con.getHeaderField(strTxt);
  }

  public String getHeaderField(int cnt)
  {
    return con.getHeaderField(cnt);
  }

  public void setDoInput(boolean bValue)
  {
    con.setDoInput(bValue);
  }

  public void setDoOutput(boolean bValue)
  {
    con.setDoOutput(bValue);
  }

  public void setDefaultUseCaches(boolean bValue)
  {
    con.setDefaultUseCaches(bValue);
  }

  public void setUseCaches(boolean bValue)
  {
    con.setUseCaches(bValue);
  }

  public OutputStream getOutputStream() throws IOException, ConnectException
  {
    // The stream is fetched once and cached so that close can close it.
    if (myOs == null)
      myOs = con.getOutputStream();
    return myOs;
  }

  public void close()
  {
    if (isClosed)
      return;
    // The flag is set before the streams are closed, so a stream whose close calls back into this
    // handler returns at once. Failures closing either stream are ignored, so the other one still
    // closes.
    isClosed = true;
    try
    {
      if (myOs != null)
        myOs.close();
    }
    catch (Throwable ex)
    {
    }
    try
    {
      if (myIs != null)
        myIs.close();
    }
    catch (Throwable ex)
    {
    }

  }

}

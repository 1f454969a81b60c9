package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * A connection to a URL as the URL driver uses it, hiding the JVM specific connection classes.
 */
public interface fURLHandler
{
  public void close();

  public void setReadTimeOut(int theValue);

  public void setConnectTimeOut(int theValue);

  public void setRequestProperty(String aKey, String aValue);

  public String getHeaderField(String strTxt);

  public String getHeaderField(int cnt);

  public InputStream getInputStream() throws IOException;

  public OutputStream getOutputStream() throws IOException, ConnectException;

  /**
   * Called before a request body is flushed; endFlush is called once it has been.
   */
  public void startFlush();

  public void endFlush();

  public void setDoInput(boolean bValue);

  public void setDoOutput(boolean bValue);

  public void setDefaultUseCaches(boolean bValue);

  public void setUseCaches(boolean bValue);

  public void connect() throws IOException;

  public fHTTPResponse isResponseOK() throws IOException;

  public void abort();
}

/*
 * Opens a URLConnection for a URL, applies an optional SSL socket factory and a fixed User-Agent,
 * and on the first construction sets up proxy authentication from the HAUTH system property.
 * connect sends the request and at once opens the response stream, and isResponseOK reads the
 * status from the HttpURLConnection. close disconnects before the base class closes the streams.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class fDefaultSunURLHandler extends fDefaultURLHandler
{
  protected static String myProxyAuth = null;
  protected static boolean isInitialised = false;

  /**
   * The constructor takes a URL and uses it to open a connection
   */
  public fDefaultSunURLHandler(URL theUrl,SSLSocketFactory aSf) throws IOException
  {
    // The setup runs on the first constructor call only; the flag is set before the attempt, so a
    // failure is not retried.
    if (!isInitialised)
    {
      isInitialised = true;
      if (!fEnvironment.isAnApplet())
      {
        String aHAuth = System.getProperty("HAUTH");
        try
        {
          // Only a value containing a colon is used; if setting the authenticator throws, a Basic
          // Proxy-Authorization value from the environment is stored and connect sends it.
          if ((aHAuth != null) && (aHAuth.contains(":")))
            fDefaultAuthenticator.setAuthenticator(aHAuth);
        }
        catch (Throwable ex)
        {
          fLogger.println(fLogger.sFailure,"Unable to set default authenticator");
          myProxyAuth = "Basic " + fEnvironment.getProxyAuthString();
        }
      }
    }
    con = theUrl.openConnection();

    if (aSf != null)
    {
      if (!(con instanceof HttpsURLConnection))
        throw new IOException("Unable to honour setting the defined SSL socket factory");
      ((HttpsURLConnection)con).setSSLSocketFactory(aSf);
    }
    setRequestProperty("User-Agent",
        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
  }

  public void connect() throws IOException
  {
    if (myProxyAuth != null)
      setRequestProperty("Proxy-Authorization", myProxyAuth);
    con.connect();
    // Fetching the stream here makes connect send the request and wait for the response, and
    // caches it in myIs for getInputStream and close.
    getInputStream();
  }

  @Override
  public void startFlush()
  {

  }

  public void endFlush()
  {

  }

  public InputStream getInputStream() throws IOException
  {
    if (myIs == null)
      myIs = con.getInputStream();
    return myIs;
  }

  @Override
  public fHTTPResponse isResponseOK() throws IOException
  {
    fHTTPResponse theRes = null;
    HttpURLConnection aCon = (HttpURLConnection)con;
    // getResponseCode returns -1 when the response is not valid HTTP; the raw first header line is
    // then parsed instead.
    if (aCon.getResponseCode() != -1)
    {
      theRes = new fHTTPResponse();
      theRes.setResponse(aCon.getResponseCode());
      theRes.setDescription(aCon.getResponseMessage());
    }
    else
    {
      String aResponse = aCon.getHeaderField(0);
      theRes = new fHTTPResponse(aResponse);
    }
    return theRes;
  }

  public void abort()
  {
    ((HttpURLConnection)con).disconnect();
  }

  @Override
  public void close()
  {
    // Without this check a repeated close would disconnect again.
    if (isClosed)
      return;
    abort();
    super.close();
  }

  public void setConnectTimeOut(int theValue)
  {
    con.setConnectTimeout(theValue);
  }

}

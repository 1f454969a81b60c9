/*
 * Opens an HTTP or HTTPS connection by running the connect step and the output stream allocation
 * inside AccessController.doPrivileged, using the inherited con, myOs and myProxyAuth. Each
 * privileged action reports failure by returning its IOException instead of throwing it, and the
 * calling method rethrows it. For https URLs, the Content-Length header is kept off the request.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultSunURLHandler;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.net.ssl.SSLSocketFactory;

public class f15URLHandler extends fDefaultSunURLHandler implements PrivilegedAction
{
 private boolean isSSL = false;
 public f15URLHandler (URL url, SSLSocketFactory factory) throws IOException
 {
  super(url, factory);
  if (url.getProtocol().equalsIgnoreCase("https"))
       isSSL = true;
 }  
 
 public void connect() throws IOException
 {
  // run returns null on success or the caught IOException; any other returned object is wrapped in
  // a new IOException.
  Object resp = AccessController.doPrivileged(this);
  if (resp == null)
  {
   
  }
  else
  {
   if (resp instanceof IOException)
   {
    throw (IOException)resp;
   }
   throw new IOException("Unknown response from provider : "+resp.getClass().toString());
  }
 }
 
 public Object run()
 {
  if (myProxyAuth != null)
   setRequestProperty("Proxy-Authorization", myProxyAuth);
  try
  {
   // The timeout is set before connect because URLConnection only applies it when connecting.
   con.setConnectTimeout(fConnectionSettings.getSocketConnectTimeout());
   con.connect();
  
   // Opening the input stream completes the request
   getInputStream();
   return null;
  }
  catch (IOException e)
  {
   return e;
  }
 }
 
 public OutputStream getOutputStream() throws IOException
 {
  Object resp = AccessController.doPrivileged(new OutputStreamAllocation());
  if (resp == null)
  {
   
  }
  else
  {
   if (resp instanceof IOException)
   {
    throw (IOException)resp;
   }
   throw new IOException("Unknown response from provider : "+resp.getClass().toString());
  }
  return myOs;
 }

 public class OutputStreamAllocation implements PrivilegedAction
 {
  public Object run()
  {
   try
   {
    // The stream is opened once and cached in myOs, so later calls return the same stream.
    if (myOs == null)
    {
     con.setConnectTimeout(fConnectionSettings.getSocketConnectTimeout());
     myOs = con.getOutputStream();
    }
    return null;
   }
   catch (IOException e)
   {
    return e;
   }
  }
 }

 public void setRequestProperty(String aKey, String aVal)
 {
  if (isSSL)
  {
  if (!aKey.equalsIgnoreCase("Content-Length"))
     super.setRequestProperty(aKey, aVal);
  }
else
  super.setRequestProperty(aKey, aVal);
 }
}

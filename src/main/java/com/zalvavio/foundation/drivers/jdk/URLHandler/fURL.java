package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.net.URL;

/**
 * Carries the URL a handler is requested for.
 */
public class fURL
{
  private URL myURL;

  public fURL(URL aURL)
  {
    myURL = aURL;
  }

  public URL getURL()
  {
    return myURL;
  }

  public String toString()
  {
    return String.valueOf(myURL);
  }
}

package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates the URL handler to use for a URL.
 */
public interface fURLHandlerFactory
{
  /**
   * @param theURL the URL to connect to
   * @param aSf the SSL socket factory to use, or null for the default
   * @return a handler holding a connection to the URL
   * @throws IOException if the connection cannot be opened
   */
  public fURLHandler getHandler(fURL theURL, SSLSocketFactory aSf) throws IOException;
}

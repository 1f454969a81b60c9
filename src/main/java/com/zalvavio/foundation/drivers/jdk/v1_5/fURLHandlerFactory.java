package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURL;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the Sun JVM handler that connects inside a privileged block.
 */
public class fURLHandlerFactory extends fDefaultHandlerFactory
{
  protected fURLHandler loadSpecificHandler(fURL theURL, SSLSocketFactory aSf) throws IOException
  {
    return new f15URLHandler(theURL.getURL(), aSf);
  }
}

/*
 * Holds shared address and path constants, a package-named logger, and a helper that builds a
 * subscriber queue path from a directory name.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

public class nConstants
{
  public static final String ALL_INTERFACES = "0.0.0.0";
  public static final String IP_V6_MULTICAST_ADDRESS = "0:0:0:0:0:0:0:1";
  public static final String LOOPBACK_ADDRESS = "127.0.0.1";
  public static final String LOCALHOST = "localhost";
  public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
  public static final String sRealmSpecific = "/RealmSpecific";
  
  public static String buildSharedQueueName(String baseDir)
  {
    // A slash is inserted only when baseDir lacks one, so "orders" and "/orders" both give
    // "/namedsubqueues/orders/NamedSubscriber"; a null baseDir throws NullPointerException.
    return "/namedsubqueues" + (baseDir.startsWith("/") ? "" : "/") + baseDir + "/NamedSubscriber";
  }
}

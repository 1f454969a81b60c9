package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.security.fSubject;

/**
 * Listener for connections being added and removed; both calls carry the same connectionId string.
 * The admin session calls newConnection with the connection's Java version, OS version, OS name,
 * build name and build date after the protocol, then its multicast and priority flags.
 */
public interface nConnectionListener
{
  public void newConnection(String connectionId, fSubject subject, String realm, String driver, String driverName, String remoteIP, String clientName, String clientVersion, String type, boolean multicastEnabled, boolean requirePriority);
  public void delConnection(String connectionId, boolean paused);     
}

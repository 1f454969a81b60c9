package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.security.fSubject;

/**
 * Listener for connections being added and removed; both calls carry the same connectionId string.
 */
public interface nConnectionListener
{
  public void newConnection(String connectionId, fSubject subject, String realm, String driver, String driverName, String remoteIP, String clientName, String clientVersion, String type, boolean encrypted, String extraInfo);
  public void delConnection(String connectionId, boolean paused);     
}

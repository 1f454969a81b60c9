/*
 * Listener called with an nDriverStatus when a driver starts or stops.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.nAdmin.nDriverStatus;

public interface cDriverManagerListener {
    public void driverStarted(nDriverStatus status);
    public void driverStopped(nDriverStatus status);
}

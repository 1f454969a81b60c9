/*
 * Abstracts JVM specific socket handling behind one interface: client sockets are created for a
 * host and port and configured, optionally with explicit receive and send buffer sizes, server
 * drivers for plain or SSL listening are built from a driver configuration, accept handler and
 * realm name, and sockets are closed, and every operation may fail with IOException.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * JVM specific socket set up and server driver creation.
 */
public interface fSocketHelperInt
{
	public Socket createSocket(String aHost, int aPort) throws IOException;

	public void setupSocket(Socket aSocket) throws IOException;

	public void setupSocket(Socket aSocket, int aReceiveBufSize, int aSendBufSize) throws IOException;

	public fServerDriver getServerDriver(fBaseDriverConfig aDriverConfig, fAcceptHandler anAcceptHandler, String aRealmName) throws IOException;

	public fServerDriver getSSLServerDriver(fBaseDriverConfig aDriverConfig, fAcceptHandler anAcceptHandler, String aRealmName) throws IOException;

	public void close(Socket aSocket) throws IOException;
}

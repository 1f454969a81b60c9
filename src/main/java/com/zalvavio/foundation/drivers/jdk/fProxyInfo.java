/*
 * Holds a proxy host and port fixed at construction; toString joins them, so host "p" and port
 * 8080 give "p:8080".
 */
package com.zalvavio.foundation.drivers.jdk;

/**
 * Host and port of a web proxy.
 */
public class fProxyInfo
{
	private final String myHost;
	private final int myPort;

	public fProxyInfo(String aHost, int aPort)
	{
		myHost = aHost;
		myPort = aPort;
	}

	public String getHost()
	{
		return myHost;
	}

	public int getPort()
	{
		return myPort;
	}

	public String toString()
	{
		return myHost + ":" + myPort;
	}
}

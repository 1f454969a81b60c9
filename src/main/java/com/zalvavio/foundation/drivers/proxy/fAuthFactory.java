package com.zalvavio.foundation.drivers.proxy;

/**
 * Holds the callback that supplies credentials for authenticating web proxies.
 */
public class fAuthFactory
{
	private static fUserAuthenticationRequest sCallback = null;

	public static synchronized void setUserAuthenticationCallback(fUserAuthenticationRequest aCallback)
	{
		sCallback = aCallback;
	}

	public static synchronized fUserAuthenticationRequest getUserAuthenticationCallback()
	{
		return sCallback;
	}
}

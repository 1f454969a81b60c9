package com.zalvavio.foundation.drivers.proxy;

/**
 * Asked for credentials when a web proxy demands authentication.
 */
public interface fUserAuthenticationRequest
{
	/**
	 * @param realm_challenge the proxy's challenge (the Proxy-Authenticate header value)
	 * @return "username:password" to answer with, or null to give up
	 */
	public String getUsernameCredentials(String realm_challenge);
}

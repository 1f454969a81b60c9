/*
 * Leaves it to subclasses to supply user credentials when a web proxy asks for them for a given
 * realm challenge.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.proxy.fUserAuthenticationRequest;

/**
 * Handles authentication within a webproxy
 */
public abstract class nProxyAuthenticatorHelper implements fUserAuthenticationRequest {
	public abstract String getUsernameCredentials(String realm_challenge);
}

package com.zalvavio.nirvana.server.api.support;

/**
 * Supplies the remote realms that this server may redirect connecting clients to.
 */
public interface nServerRedirectControl
{
	/**
	 * Returns the RNAMESs of remote Nirvana Servers that connections
	 * will be redirected too if indicated by the Server
	 * 
	 * @return the list of RNAMEs of remote Nirvana Servers that this Server will
	 * redirect connections too. The list is comma separated and each RNAME has the form
	 * [RNAME] Ex. nhp://192.168.1.1/
	 */
	public String getRedirectionRNAMEs();

}

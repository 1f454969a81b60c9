/*
 * Maps a virtualRealm credential's text to a remote name, or null.
 */
package com.zalvavio.nirvana.server.proxyHandler;

public interface VirtualLookUpInterface
{
	public String lookUp(String key);
}

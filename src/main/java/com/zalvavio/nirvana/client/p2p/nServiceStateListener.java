package com.zalvavio.nirvana.client.p2p;

/**
 * @deprecated This class has been deprecated and may be removed in a future release.
 * 
 */
@Deprecated
public interface nServiceStateListener 
{
	/**
	 * Receives the service whose connection state changed.
	 */
	public void disconnected(nService aService);
	public void reconnected(nService aService);
	public void reset(nService aService);
}

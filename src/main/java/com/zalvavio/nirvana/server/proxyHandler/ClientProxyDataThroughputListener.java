/*
 * Hooks to delay, cap and record proxied connections, keyed by server port.
 */
package com.zalvavio.nirvana.server.proxyHandler;

public interface ClientProxyDataThroughputListener {
	public void onClose(int port, long bytesReceived, long bytesSent);
	
	//delay is in ms
	public int delay(int port);
	
	public long bytesAllowedPerSession ();
}

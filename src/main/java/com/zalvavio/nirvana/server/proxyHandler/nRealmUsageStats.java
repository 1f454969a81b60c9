/*
 * Holds one proxy's server port and its bytes each way since the previous report, as
 * ClientProxy.generateBandwidthStats builds it; the no-argument constructor leaves all three
 * values at zero.
 */
package com.zalvavio.nirvana.server.proxyHandler;

public class nRealmUsageStats {
	private long fromClient;
	private long fromServer;
	private int port;
	
	public nRealmUsageStats()
	{
		fromClient = 0L;
		fromServer = 0L;
	}
	
	public nRealmUsageStats(int port, long fromClient, long fromServer)
	{
		this.port = port;
		this.fromClient = fromClient;
		this.fromServer = fromServer;
	}

	public long getFromClient() {
		return fromClient;
	}

	public void setFromClient(long fromClient) {
		this.fromClient = fromClient;
	}

	public long getFromServer() {
		return fromServer;
	}

	public void setFromServer(long fromServer) {
		this.fromServer = fromServer;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}

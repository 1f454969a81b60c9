package com.zalvavio.nirvana.client.p2p;

/**
 * Settings shared by the peer-to-peer services. Each one can be set with a system property of the
 * name given beside it before the first service is created.
 *
 * @deprecated This class has been deprecated and may be removed in a future release.
 */
@Deprecated
final class nP2PConstants
{
	/**
	 * Logs the server side steps of every service (P2PDebug, default false).
	 */
	static boolean debug = Boolean.parseBoolean(System.getProperty("P2PDebug", "false"));

	/**
	 * Time to live in milliseconds given to the queue of a new service, 0 for none (P2PChannelTTL).
	 */
	static long sChannelTimeout = Long.parseLong(System.getProperty("P2PChannelTTL", "0"));

	/**
	 * Tells a client to reset when none of the server's services claims its event (P2PSendReset,
	 * default true).
	 */
	static boolean sSendReset = Boolean.parseBoolean(System.getProperty("P2PSendReset", "true"));

	/**
	 * Seconds a server keeps a disconnected service for its client to come back before closing it
	 * (P2PTimeToLive, default 60).
	 */
	static int sTimeToLive = Integer.parseInt(System.getProperty("P2PTimeToLive", "60"));

	/**
	 * Milliseconds a server waits before looking a second time for the service of an unclaimed
	 * event, 0 for one look only (P2PUnclaimedClientWait, default 0).
	 */
	static long sUnclaimedClientWait = Long.parseLong(System.getProperty("P2PUnclaimedClientWait", "0"));

	/**
	 * Keeps sent events until acknowledged, so they can be sent again after a reconnect or a
	 * retransmit request, and keeps services through a disconnect (P2PWaitForReconnect, default
	 * true).
	 */
	static boolean waitForReconnect = Boolean.parseBoolean(System.getProperty("P2PWaitForReconnect", "true"));

	private nP2PConstants()
	{
	}
}

package com.zalvavio.nirvana.client;

/**
 * Told about connections that subscribe to, or leave, a channel or queue.
 */
public interface nChannelConnectionListener
{
	/**
	 * A connection subscribed.
	 * @param connectionId the connection id
	 * @param subject the principals of the connection's subject
	 * @param selector the selector of the subscription
	 * @param protocol the protocol of the connection
	 * @param name the session name
	 * @param javaVersion the client's java version
	 * @param osVersion the client's operating system version
	 * @param osName the client's operating system name
	 * @param buildName the client's build name
	 * @param buildDate the client's build date
	 * @param isMulticastEnabled whether the connection takes multicast
	 * @param requirePriorityConnection whether the connection asks for a priority connection
	 */
	public void newConnection(String connectionId, String[] subject, String selector, String protocol, String name,
			String javaVersion, String osVersion, String osName, String buildName, String buildDate,
			boolean isMulticastEnabled, boolean requirePriorityConnection);

	/**
	 * A connection left.
	 * @param connectionId the connection id
	 */
	public void delConnection(String connectionId);
}

package com.zalvavio.nirvana.client;

/**
 * Told when a session loses and regains its connection, and asked whether to keep trying.
 */
public interface nReconnectHandler
{
	public void disconnected(nSession session);

	public void reconnected(nSession session);

	/**
	 * @return true to keep trying to reconnect, false to give up
	 */
	public boolean tryAgain(nSession session);
}

/*
 * Counts the open connections of one client seen on other nodes. It keeps the time that count last
 * fell to zero, and also the connect dictionary.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;

public class MQTTSession
{
	private String clientId;
	private long closedTime;
	private int counter;
	private fEventDictionary dictionary;

	public MQTTSession(String clientId, fEventDictionary d)
	{
		this.clientId = clientId;
		this.dictionary = d;
		this.closedTime = fTimer.currentTimeMillis();
	}

	public String getClientId()
	{
		return clientId;
	}

	public long getClosedTime()
	{
		return closedTime;
	}

	public fEventDictionary getDictionary()
	{
		return dictionary;
	}

	public void increment()
	{
		counter++;
		// Zero marks a connected client; remoteDisconnected queues the session for expiry only
		// while this is non-zero.
		closedTime = 0;
	}

	public void decrement()
	{
		counter--;
		if (counter == 0)
		{
			closedTime = fTimer.currentTimeMillis();
		}
	}

}

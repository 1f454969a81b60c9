package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;

/**
 * Builds the context appended to trace messages: the store, event, durable or connection a
 * message is about. Each helper returns a text starting with ", " and copes with null.
 */
public final class ClientEventTraceLoggerContext
{
	private ClientEventTraceLoggerContext()
	{
	}

	public static String addChAttributesInfo(nChannelAttributes anAttributes)
	{
		if (anAttributes == null)
		{
			return ", store=[null]";
		}
		return ", store=[name=" + anAttributes.getName() + ", id=" + anAttributes.getUniqueId() + "]";
	}

	public static String addConsumeEventTraceInfo(nConsumeEvent anEvent)
	{
		if (anEvent == null)
		{
			return ", event=[null]";
		}
		return ", event=[eid=" + anEvent.getEventID() + ", store=" + anEvent.getChannelName() + "]";
	}

	public static String addDurableInfo(nDurable aDurable)
	{
		if (aDurable == null)
		{
			return ", durable=[null]";
		}
		return ", durable=[name=" + aDurable.getName() + ", id=" + aDurable.getID() + "]";
	}

	public static String addClientConnectionInfo(Object aConnection)
	{
		return ", connection=[" + aConnection + "]";
	}
}

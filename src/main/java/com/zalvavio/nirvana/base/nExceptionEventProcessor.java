package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSecurityException;

/**
 * Turns a server reply into the client exception it stands for, one kind at a time: each check
 * throws only if the reply is that kind of failure, and returns otherwise.
 */
public final class nExceptionEventProcessor
{
	private nExceptionEventProcessor()
	{
	}

	/**
	 * @throws nIllegalArgumentException if the reply is an exception event for an illegal argument
	 */
	public static void checkIllegalArgument(nEvent aReply) throws nIllegalArgumentException
	{
		nBaseClientException e = map(aReply);
		if (e instanceof nIllegalArgumentException)
		{
			throw (nIllegalArgumentException) e;
		}
	}

	/**
	 * @throws nChannelNotFoundException if the reply is an exception event for a missing channel
	 */
	public static void checkChannelNotFound(nEvent aReply) throws nChannelNotFoundException
	{
		nBaseClientException e = map(aReply);
		if (e instanceof nChannelNotFoundException)
		{
			throw (nChannelNotFoundException) e;
		}
	}

	/**
	 * @throws nSecurityException if the reply is a security event
	 */
	public static void checkSecurityException(nEvent aReply) throws nSecurityException
	{
		if (aReply instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) aReply).getMessage());
		}
	}

	private static nBaseClientException map(nEvent aReply)
	{
		if (aReply instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) aReply;
			return nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
		}
		return null;
	}
}

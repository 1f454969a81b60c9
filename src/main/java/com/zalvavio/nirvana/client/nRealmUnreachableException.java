package com.zalvavio.nirvana.client;

/**
 * Raised with error code 4 and the nRealmNotReachable reason.
 */
public class nRealmUnreachableException extends nBaseClientException
{
	public nRealmUnreachableException()
	{
		super("The realm could not be reached", 4, nBaseClientException.nRealmNotReachable);
	}

	public nRealmUnreachableException(String aMessage)
	{
		super(aMessage, 4, nBaseClientException.nRealmNotReachable);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Raised with error code 16 and the nRealmInUse reason.
 */
public class nRealmInUseException extends nBaseClientException
{
	public nRealmInUseException()
	{
		super("The realm is in use", 16, nBaseClientException.nRealmInUse);
	}

	public nRealmInUseException(String aMessage)
	{
		super(aMessage, 16, nBaseClientException.nRealmInUse);
	}
}

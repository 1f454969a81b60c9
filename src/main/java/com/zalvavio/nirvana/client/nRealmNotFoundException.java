package com.zalvavio.nirvana.client;

/**
 * Raised with error code 5 and the nRealmNotFound reason.
 */
public class nRealmNotFoundException extends nBaseClientException
{
	public nRealmNotFoundException()
	{
		super("The realm could not be found", 5, nBaseClientException.nRealmNotFound);
	}

	public nRealmNotFoundException(String aMessage)
	{
		super(aMessage, 5, nBaseClientException.nRealmNotFound);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Raised with error code 3 and the nRealmAlreadyBound reason.
 */
public class nRealmAlreadyBoundException extends nBaseClientException
{
	public nRealmAlreadyBoundException()
	{
		super("The realm is already bound", 3, nBaseClientException.nRealmAlreadyBound);
	}

	public nRealmAlreadyBoundException(String aMessage)
	{
		super(aMessage, 3, nBaseClientException.nRealmAlreadyBound);
	}
}

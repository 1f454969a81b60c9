package com.zalvavio.nirvana.client;

/**
 * Raised with error code 1 and the nUnknownRealm reason.
 */
public class nUnknownRemoteRealmException extends nBaseClientException
{
	public nUnknownRemoteRealmException()
	{
		super("The remote realm is not known", 1, nBaseClientException.nUnknownRealm);
	}

	public nUnknownRemoteRealmException(String aMessage)
	{
		super(aMessage, 1, nBaseClientException.nUnknownRealm);
	}
}

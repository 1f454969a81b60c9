package com.zalvavio.nirvana.client;

/**
 * Raised with error code 25 and the nSecurity reason.
 */
public class nSecurityException extends nBaseClientException
{
	public nSecurityException()
	{
		super("The request was refused for security reasons", 25, nBaseClientException.nSecurity);
	}

	public nSecurityException(String aMessage)
	{
		super(aMessage, 25, nBaseClientException.nSecurity);
	}
}

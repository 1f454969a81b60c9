package com.zalvavio.nirvana.client;

/**
 * Raised with error code 26 and the nUnexpected reason.
 */
public class nUnexpectedResponseException extends nBaseClientException
{
	public nUnexpectedResponseException()
	{
		super("An unexpected response was received from the server", 26, nBaseClientException.nUnexpected);
	}

	public nUnexpectedResponseException(String aMessage)
	{
		super(aMessage, 26, nBaseClientException.nUnexpected);
	}
}

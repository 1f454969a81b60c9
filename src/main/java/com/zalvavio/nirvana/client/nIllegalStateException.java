package com.zalvavio.nirvana.client;

/**
 * Raised with error code 29 and the nIllegalState reason.
 */
public class nIllegalStateException extends nBaseClientException
{
	public nIllegalStateException()
	{
		super("The object is not in a state to perform the request", 29, nBaseClientException.nIllegalState);
	}

	public nIllegalStateException(String aMessage)
	{
		super(aMessage, 29, nBaseClientException.nIllegalState);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Raised with error code 9 and the nExceededLimit reason.
 */
public class nExceededLimitException extends nBaseClientException
{
	public nExceededLimitException()
	{
		super("A limit has been exceeded", 9, nBaseClientException.nExceededLimit);
	}

	public nExceededLimitException(String aMessage)
	{
		super(aMessage, 9, nBaseClientException.nExceededLimit);
	}
}

/*
 * Exception for an oversized event; it shares code 9 and the nExceededLimit reason with
 * nExceededLimitException, so only the class and message differ.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 9 and the nExceededLimit reason.
 */
public class nMaxBufferSizeExceededException extends nBaseClientException
{
	public nMaxBufferSizeExceededException()
	{
		super("The event exceeds the maximum buffer size", 9, nBaseClientException.nExceededLimit);
	}

	public nMaxBufferSizeExceededException(String aMessage)
	{
		super(aMessage, 9, nBaseClientException.nExceededLimit);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Raised with error code 30 and the nTransaction reason.
 */
public class nTransactionNoEventsException extends nTransactionException
{
	public nTransactionNoEventsException()
	{
		super("The transaction holds no events", 30, nBaseClientException.nTransaction);
	}

	public nTransactionNoEventsException(String aMessage)
	{
		super(aMessage, 30, nBaseClientException.nTransaction);
	}
}

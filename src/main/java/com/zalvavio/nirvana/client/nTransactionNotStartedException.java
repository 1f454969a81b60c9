package com.zalvavio.nirvana.client;

/**
 * Raised with error code 30 and the nTransaction reason.
 */
public class nTransactionNotStartedException extends nTransactionException
{
	public nTransactionNotStartedException()
	{
		super("The transaction has not been started", 30, nBaseClientException.nTransaction);
	}

	public nTransactionNotStartedException(String aMessage)
	{
		super(aMessage, 30, nBaseClientException.nTransaction);
	}
}

/*
 * Exception for an uncommitted transaction, caught by any nTransactionException handler; either
 * constructor keeps code and reason, changing only the text.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 30 and the nTransaction reason.
 */
public class nTransactionNotCommittedException extends nTransactionException
{
	public nTransactionNotCommittedException()
	{
		super("The transaction has not been committed", 30, nBaseClientException.nTransaction);
	}

	public nTransactionNotCommittedException(String aMessage)
	{
		super(aMessage, 30, nBaseClientException.nTransaction);
	}
}

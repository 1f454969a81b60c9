/*
 * Subclass of nTransactionException with the same code and reason as its parent, so only the class
 * and message set it apart.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 30 and the nTransaction reason.
 */
public class nTransactionAlreadyCommittedException extends nTransactionException
{
	public nTransactionAlreadyCommittedException()
	{
		super("The transaction has already been committed", 30, nBaseClientException.nTransaction);
	}

	public nTransactionAlreadyCommittedException(String aMessage)
	{
		super(aMessage, 30, nBaseClientException.nTransaction);
	}
}

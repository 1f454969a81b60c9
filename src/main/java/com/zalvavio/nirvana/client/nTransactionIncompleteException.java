/*
 * Transaction exception that goes through the protected parent constructor to replace the parent's
 * code 30 and reason with its own.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 31 and the nTransactionIncomplete reason.
 */
public class nTransactionIncompleteException extends nTransactionException
{
	public nTransactionIncompleteException()
	{
		super("The transaction is incomplete", 31, nBaseClientException.nTransactionIncomplete);
	}

	public nTransactionIncompleteException(String aMessage)
	{
		super(aMessage, 31, nBaseClientException.nTransactionIncomplete);
	}
}

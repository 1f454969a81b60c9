/*
 * A transaction exception, so a catch of nTransactionException also takes it; both constructors
 * keep code and reason, varying only the message.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 30 and the nTransaction reason.
 */
public class nTransactionAlreadyAbortedException extends nTransactionException
{
	public nTransactionAlreadyAbortedException()
	{
		super("The transaction has already been aborted", 30, nBaseClientException.nTransaction);
	}

	public nTransactionAlreadyAbortedException(String aMessage)
	{
		super(aMessage, 30, nBaseClientException.nTransaction);
	}
}

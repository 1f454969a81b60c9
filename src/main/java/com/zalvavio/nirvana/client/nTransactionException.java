package com.zalvavio.nirvana.client;

/**
 * Raised with error code 30 and the nTransaction reason.
 */
public class nTransactionException extends nBaseClientException
{
	public nTransactionException()
	{
		super("The transaction failed", 30, nBaseClientException.nTransaction);
	}

	public nTransactionException(String aMessage)
	{
		super(aMessage, 30, nBaseClientException.nTransaction);
	}

	/**
	 * Appends the value the request was checked against, e.g. the server's transaction time to live.
	 */
	public nTransactionException(String aMessage, long aValue)
	{
		super(aMessage + " : " + aValue, 30, nBaseClientException.nTransaction);
	}

	protected nTransactionException(String aMessage, int anId, String aCode)
	{
		super(aMessage, anId, aCode);
	}
}

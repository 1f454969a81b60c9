/*
 * Exception for a bad argument: each constructor passes code 22 and the nIllegalArgument reason to
 * nBaseClientException.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 22 and the nIllegalArgument reason.
 */
public class nIllegalArgumentException extends nBaseClientException
{
	public nIllegalArgumentException()
	{
		super("An illegal argument was supplied", 22, nBaseClientException.nIllegalArgument);
	}

	public nIllegalArgumentException(String aMessage)
	{
		super(aMessage, 22, nBaseClientException.nIllegalArgument);
	}

	/**
	 * Also keeps the failure that led to the rejection as its cause.
	 */
	public nIllegalArgumentException(String aMessage, Throwable aCause)
	{
		super(aMessage, 22, nBaseClientException.nIllegalArgument, aCause);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Raised with error code 12 and the nDuplicateJoin reason.
 */
public class nDuplicateJoinException extends nBaseClientException
{
	public nDuplicateJoinException()
	{
		super("The join already exists", 12, nBaseClientException.nDuplicateJoin);
	}

	public nDuplicateJoinException(String aMessage)
	{
		super(aMessage, 12, nBaseClientException.nDuplicateJoin);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Raised with error code 32 and the nDataGroupDeleted reason.
 */
public class nDataGroupDeletedException extends nBaseClientException
{
	public nDataGroupDeletedException()
	{
		super("The data group has been deleted", 32, nBaseClientException.nDataGroupDeleted);
	}

	public nDataGroupDeletedException(String aMessage)
	{
		super(aMessage, 32, nBaseClientException.nDataGroupDeleted);
	}
}

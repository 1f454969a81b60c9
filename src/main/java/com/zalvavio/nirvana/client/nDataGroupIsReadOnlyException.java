package com.zalvavio.nirvana.client;

/**
 * Raised with error code 33 and the nDataGroupReadOnly reason.
 */
public class nDataGroupIsReadOnlyException extends nBaseClientException
{
	public nDataGroupIsReadOnlyException()
	{
		super("The data group is read only", 33, nBaseClientException.nDataGroupReadOnly);
	}

	public nDataGroupIsReadOnlyException(String aMessage)
	{
		super(aMessage, 33, nBaseClientException.nDataGroupReadOnly);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Raised with error code 14 and the nNameDoesNotExist reason.
 */
public class nNameDoesNotExistException extends nBaseClientException
{
	public nNameDoesNotExistException()
	{
		super("The name does not exist", 14, nBaseClientException.nNameDoesNotExist);
	}

	public nNameDoesNotExistException(String aMessage)
	{
		super(aMessage, 14, nBaseClientException.nNameDoesNotExist);
	}
}

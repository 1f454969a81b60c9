package com.zalvavio.nirvana.client;

/**
 * Raised with error code 13 and the nNamedBound reason.
 */
public class nNameAlreadyBoundException extends nBaseClientException
{
	public nNameAlreadyBoundException()
	{
		super("The name is already bound", 13, nBaseClientException.nNamedBound);
	}

	public nNameAlreadyBoundException(String aMessage)
	{
		super(aMessage, 13, nBaseClientException.nNamedBound);
	}
}

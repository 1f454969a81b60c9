/*
 * Client exception whose two constructors differ only in the message, a fixed default or the
 * caller's; code and reason stay the same.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 28 and the nSessionAlreadyInitialised reason.
 */
public class nSessionAlreadyInitialisedException extends nBaseClientException
{
	public nSessionAlreadyInitialisedException()
	{
		super("The session has already been initialised", 28, nBaseClientException.nSessionAlreadyInitialised);
	}

	public nSessionAlreadyInitialisedException(String aMessage)
	{
		super(aMessage, 28, nBaseClientException.nSessionAlreadyInitialised);
	}
}

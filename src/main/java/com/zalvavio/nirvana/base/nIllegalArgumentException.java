package com.zalvavio.nirvana.base;

/**
 * Thrown by the server side and shared base classes when a supplied value is not acceptable.
 * Carries only a message, like nSecurityException beside it.
 */
public class nIllegalArgumentException extends nException
{
	public nIllegalArgumentException(String aMessage)
	{
		super(aMessage);
	}
}

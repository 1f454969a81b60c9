package com.zalvavio.nirvana.base;

/**
 * Thrown when a name is created a second time where names must be unique.
 */
public class nBaseNameAlreadyBoundException extends nException
{
	public nBaseNameAlreadyBoundException(String aMessage)
	{
		super(aMessage);
	}
}

/*
 * Client exception for a channel that already exists; the two constructors differ only in the
 * message, with a fixed default when none is given.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 2 and the nChannelAlreadyExists reason.
 */
public class nChannelAlreadyExistsException extends nBaseClientException
{
	public nChannelAlreadyExistsException()
	{
		super("The channel already exists", 2, nBaseClientException.nChannelAlreadyExists);
	}

	/**
	 * Same code and reason as the no-argument form, so handlers matching on them treat both alike.
	 */
	public nChannelAlreadyExistsException(String aMessage)
	{
		super(aMessage, 2, nBaseClientException.nChannelAlreadyExists);
	}
}

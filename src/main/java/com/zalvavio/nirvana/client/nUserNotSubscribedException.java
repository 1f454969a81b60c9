/*
 * Client exception with a fixed code and reason, raised with either the default
 * channel-subscription message or one the caller supplies.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 8 and the nUserNotSubscribed reason.
 */
public class nUserNotSubscribedException extends nBaseClientException
{
	public nUserNotSubscribedException()
	{
		super("User is not subscribed to this channel", 8, nBaseClientException.nUserNotSubscribed);
	}

	public nUserNotSubscribedException(String aMessage)
	{
		super(aMessage, 8, nBaseClientException.nUserNotSubscribed);
	}
}

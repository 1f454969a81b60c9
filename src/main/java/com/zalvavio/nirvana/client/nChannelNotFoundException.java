package com.zalvavio.nirvana.client;

/**
 * Raised with error code 0 and the nChannelNotFound reason.
 */
public class nChannelNotFoundException extends nBaseClientException
{
	public nChannelNotFoundException()
	{
		super("The channel could not be found", 0, nBaseClientException.nChannelNotFound);
	}

	public nChannelNotFoundException(String aMessage)
	{
		super(aMessage, 0, nBaseClientException.nChannelNotFound);
	}
}

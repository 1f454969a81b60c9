package com.zalvavio.nirvana.client;

/**
 * Raised with error code 18 and the nIllegalChanMode reason.
 */
public class nIllegalChannelMode extends nBaseClientException
{
	public nIllegalChannelMode()
	{
		super("The store is not of the mode required for this request", 18, nBaseClientException.nIllegalChanMode);
	}

	public nIllegalChannelMode(String aMessage)
	{
		super(aMessage, 18, nBaseClientException.nIllegalChanMode);
	}
}

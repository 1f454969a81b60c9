package com.zalvavio.nirvana.client;

/**
 * Raised with error code 7 and the nSelectorParser reason.
 */
public class nSelectorParserException extends nBaseClientException
{
	public nSelectorParserException()
	{
		super("The selector could not be parsed", 7, nBaseClientException.nSelectorParser);
	}

	public nSelectorParserException(String aMessage)
	{
		super(aMessage, 7, nBaseClientException.nSelectorParser);
	}
}

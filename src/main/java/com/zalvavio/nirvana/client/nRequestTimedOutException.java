/*
 * Exception nSession.writeEvent throws when no reply arrives in time; both constructors pass code
 * 27 and the nRequestTimedOut reason.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 27 and the nRequestTimedOut reason.
 */
public class nRequestTimedOutException extends nBaseClientException
{
	public nRequestTimedOutException()
	{
		super("The request timed out waiting for a response from the server", 27, nBaseClientException.nRequestTimedOut);
	}

	/**
	 * The message writeEvent passes holds the timeout, the request id and the event class.
	 */
	public nRequestTimedOutException(String aMessage)
	{
		super(aMessage, 27, nBaseClientException.nRequestTimedOut);
	}
}

/*
 * Raised when a request reaches a paused session; an optional detail is appended, with code 23 and
 * type sessionPaused.
 */
package com.zalvavio.nirvana.client;

public class nSessionPausedException extends nBaseClientException
{

	public nSessionPausedException()
	{
		super("The session is currently paused. Unable to perform the request", 23, nBaseClientException.sessionPaused);
	}
	
	public nSessionPausedException(String s)
	{
		super("The session is currently paused. Unable to perform the request"+s, 23, nBaseClientException.sessionPaused);
	}
}

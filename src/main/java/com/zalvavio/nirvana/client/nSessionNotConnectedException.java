/*
 * Raised when a request needs a connected session; an optional detail follows a colon, and code 24
 * with type sessionNotConnected goes to nBaseClientException.
 */
package com.zalvavio.nirvana.client;

public class nSessionNotConnectedException extends nBaseClientException
{
	
	public nSessionNotConnectedException()		
    {
		super("The session is not currently connected to the server. Unable to perform the request", 24, 
				nBaseClientException.sessionNotConnected);
    }	
	
	public nSessionNotConnectedException(String s)		
    {
		super("The session is not currently connected to the server. Unable to perform the request:"+s, 24, 
				nBaseClientException.sessionNotConnected);
    }	
}

/*
 * Signals that a session's outbound queue is blocked; as a subclass, it is caught by any handler
 * for nSessionNotConnectedException.
 */
package com.zalvavio.nirvana.client;

public class nSessionConnectionWriteException extends nSessionNotConnectedException
{

	public nSessionConnectionWriteException()
	{
		super("The session connection can no longer write to the server. Outbound queue is blocked");
	}
	
	public nSessionConnectionWriteException(String message)
	{
		super("The session connection can no longer write to the server. Outbound queue is blocked: "+message);
	}
}

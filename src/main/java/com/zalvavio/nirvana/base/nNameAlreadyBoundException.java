/*
 * Checked exception whose message is held in its own field, not in Throwable.
 */
package com.zalvavio.nirvana.base;

public class nNameAlreadyBoundException extends Exception 
{
	private String message = "";
	public nNameAlreadyBoundException(String msg)
	{
		super();
		this.message = msg;
	}
	public String getMessage() 
	{
		return this.message;
	}
}

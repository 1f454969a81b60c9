/*
 * Checked exception type that wraps a message, a cause, or both.
 */
package com.zalvavio.foundation.base;

public class fException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";

	/**
	 * @param cause
	 */
	public fException ( Throwable cause )
	{
		super ( cause );
	}
	
	/**
	 * @param message
	 */
	public fException ( String message )
	{
		super ( message );
	}

	/**
	 * @param message
	 * @param cause
	 */
	public fException ( String message , Throwable cause )
	{
		// Builds the message before calling super. A message with a cause gives the message, then
		// " :: ", then the cause's toString; a null message uses the cause's toString alone; and
		// when both are null the message stays null.
		super ( ((message == null)?(cause==null?null:cause.toString()):message + ( cause == null?"":( " :: " + cause ))) , cause );
	}

}

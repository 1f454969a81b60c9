/*
 * Admin exception for an operation the caller lacks the rights to perform; the no-argument form
 * supplies a fixed default message.
 */
package com.zalvavio.nirvana.nAdminAPI;

public class nInsufficientPrivilegesException extends nBaseAdminException
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";
	
	public nInsufficientPrivilegesException()
	{
		super("Insufficient privileges for attempted operation");
	}
	public nInsufficientPrivilegesException(String msg)
	{
		super(msg);
	}
}

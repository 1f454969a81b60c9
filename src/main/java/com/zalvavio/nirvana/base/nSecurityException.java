package com.zalvavio.nirvana.base;

/**
 * Thrown to indicate a security violation is had
 * and must be handled programatically
 *
 */
public class nSecurityException extends nException
{
	/** Version String */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";
	
	/**
	 * Main constructor
	 * @param aMessage Message to supply with nSecurityException.
	 */
	public nSecurityException(String aMessage){
		// Carries only a message; no cause is attached.
		super(aMessage);
	}
}

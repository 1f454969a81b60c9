/*
 * Holds a version tag string, exposed as a public static field.
 */
package com.zalvavio.foundation.base;

public class fBaseObject 
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";
}

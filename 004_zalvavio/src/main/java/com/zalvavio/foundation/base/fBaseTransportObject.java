package com.zalvavio.foundation.base;

/**
 * Base for objects that write themselves to event streams and read themselves back from them.
 */
public abstract class fBaseTransportObject extends fBaseObject implements fExternalable
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";
}

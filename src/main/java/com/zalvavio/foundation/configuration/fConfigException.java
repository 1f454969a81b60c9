/*
 * Signals configuration errors; the config manager and config objects wrap lower-level failures in
 * it as message text only.
 */
package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fException;

public class fConfigException extends fException
{

	public static String	sClassVersion	= "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";

	public fConfigException(String message)
	{
		super(message);
	}


}

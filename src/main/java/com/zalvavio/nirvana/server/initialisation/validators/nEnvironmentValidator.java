/*
 * Checks the JVM environment for debug system properties and a small direct-memory limit,
 * reporting a warning for each finding while always passing validation.
 */
package com.zalvavio.nirvana.server.initialisation.validators;

import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.server.tlr;

import jdk.internal.misc.VM;

public class nEnvironmentValidator extends nValidator
{
	/**
	 * Parallel to DESCRIPTIONS by index, so both arrays must stay the same length and order.
	 */
	private static final String[] PROPERTIES = new String[]{"javax.net.debug","EnableDebug"};
	private static final String[] DESCRIPTIONS = new String[]
				{"WARNING> javax.net.debug is configured this will have impact on ALL network functions and impact the servers performance",
				"WARNING> EnableDebug is configured, this should never be used unless directed to do so by Software AG Support"};
	
	@Override
	public boolean isValidate(tlr server)
	{
		for (int i=0;i<PROPERTIES.length;i++)
		{
			String res = fSystemConfiguration.getProperty(PROPERTIES[i]);
			if(res!=null)
			{
				// Only properties that are set are reported, with their value appended.
				report(DESCRIPTIONS[i]+", Set to "+res);
			}
		}
		
		// The limit is 10*1024*1024 = 10485760 bytes.
		if (VM.maxDirectMemory() < 10*1024*1024)
		{
			report("WARNING> There is less then 10M of off heap memory configured for this server, this will have impact when allocating direct buffers for network traffic and off heap memory access");
		}
		
		// Warnings are only reported and never turn into a failed validation.
		return true;
	}

	@Override
	public boolean rectify(tlr server)
	{
		return false;
	}

}

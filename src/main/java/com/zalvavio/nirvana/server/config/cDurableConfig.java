/*
 * Holds two process-wide boolean switches for shared durables and publishes them as configuration
 * entries. setInitialDefaults seeds both switches, getEntries reports their current values as
 * strings, and configure overwrites them from a config object. Because the fields are static,
 * every instance and every reader shares one pair of values.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public class cDurableConfig extends cBaseConfig implements fConfigurationListener
{
	public static final String sName = "DurableConfig";
	
	/**
	 * Static and public, so a later configure call on any instance changes what all readers see.
	 */
	public static boolean extendedException;

	public static boolean durableNameFiltering;

	public cDurableConfig()
	{
		super(sName,"Shared Durable Configuration", false, true);
	}

	public void setInitialDefaults()
	{
		// True only when the system property is present and equals exactly "true", case-sensitive;
		// an absent property or any other text yields false.
		extendedException = ((fSystemConfiguration.getProperty("SharedDurableFilterBound_ExtendedAsyncException")!=null) &&
				(fSystemConfiguration.getProperty("SharedDurableFilterBound_ExtendedAsyncException").equals("true"))) ? true : false;
		durableNameFiltering = false;
	}

	public cConfigEntry[] getEntries()
	{
		Vector table = new Vector();
		table.add(new cConfigEntry("QueuedExtendedException", String.valueOf(extendedException),
				"If true then if the selector on a queued durable changes the selector is added to the exception string",
				"Should be enabled by default, unless a reason to disable it", 3, Long.MIN_VALUE, Long.MAX_VALUE, true));
		
		table.add(new cConfigEntry("DurableNameFiltering", String.valueOf(durableNameFiltering),
				"If set to true the server will check the subscriber ID header of published events and if that header is not empty, it will be used to designate that an event can be consumed by a specific durable object if the subscriber ID matches the name of the durable subscription.",
				"Should be disabled by default; switching this option on would impose a minor performance penalty as the server would be performing additional filtering.", 3, Long.MIN_VALUE, Long.MAX_VALUE, true));
		
		// Copies the Vector into a typed array, keeping insertion order: QueuedExtendedException
		// first, then DurableNameFiltering.
		cConfigEntry[] te = new cConfigEntry[table.size()];
		for(int i=0; i<table.size(); i++)
		{
			te[i] = (cConfigEntry)table.elementAt(i);
		}
		return te;
	}
	
	public String getName()
	{
		return sName;
	}
	
	public void configure(fConfigObject config)
	{
		// Keys match ignoring case, and unknown keys are skipped. If reading a value throws, the
		// error is swallowed, that field keeps its prior value, and the loop continues.
		for (fConfigObjectItem item : config.getObjects())
		{
			try
			{
				if(item.getKey().equalsIgnoreCase("QueuedExtendedException"))
				{
					extendedException = item.getValueAsBoolean();
				}
				else if(item.getKey().equalsIgnoreCase("DurableNameFiltering"))
				{
					durableNameFiltering = item.getValueAsBoolean();
				}
			}
			catch (Exception e)
			{
			}
		}

	}

	
}

/*
 * Holds the realm node and import/export parameters for subclasses, and turns the optional channel
 * and queue filter strings into Filter objects that test names against a regular-expression
 * alternation.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
* Abstract base class for classes to implement to execute realm node API calls for importing/exporting a realm
* 
*
*/
abstract class nRealmXML
{
	protected static final fLogging logger = fLoggingFactory.getLogger(nRealmXML.class.getName());
	protected nRealmNode node;
	protected ImportExportParametersBuilder parameters;
	
	protected Filter channelfilter;
	protected Filter queuefilter;
	
	protected nRealmXML(nRealmNode realmNode, ImportExportParametersBuilder importExport)
	{
		this.node = realmNode;
		this.parameters = importExport;
		// A null filter string leaves the field null, so callers must check for null before
		// calling matches.
		this.channelfilter = createFilter(importExport.getChannelfilter());
		this.queuefilter = createFilter(importExport.getQueuefilter());
	}

	protected void log(String msg)
	{
		logger.log(msg);
	}
	
	private Filter createFilter(String filter)
	{
		Filter f = null;
		if (filter != null)
		{
			f = new Filter(filter);
		}
		return f;
	}

	protected static final class Filter
	{
		final String myFilterValue;

		Filter(String filter)
		{
			String[] mySplitValues = filter.split(",");
			StringBuilder sb = new StringBuilder();
			int i = 0;
			// Each comma-separated item becomes one regex alternative, and an item without a
			// leading slash also gets a slash-prefixed form, so "a,/b" yields "a|/a|/b".
			for (String s : mySplitValues)
			{
				sb.append(s);
				if (!s.startsWith("/"))
				{
					sb.append("|");
					sb.append("/").append(s);
				}
				if (i < mySplitValues.length - 1)
				{
					sb.append("|");
				}
				i++;
			}
			myFilterValue = sb.toString();
		}

		public boolean matches(String channelName)
		{
			// String.matches needs the whole name to match, not just part of it.
			return channelName.matches(myFilterValue);
		}

	}

}

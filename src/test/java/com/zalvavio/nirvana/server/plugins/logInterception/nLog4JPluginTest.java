/*
 * Checks that the log4j plug-in turns a report at level 7 into exactly one FATAL event on the
 * log4j logger whose name the plug-in was given.
 */
package com.zalvavio.nirvana.server.plugins.logInterception;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Server log reports passed on to log4j.
 */
public class nLog4JPluginTest
{
	@Test
	public void mostSevereReportReachesAnInfoLogger()
	{
		final List<LoggingEvent> seen = new ArrayList<LoggingEvent>();
		Logger logger = Logger.getLogger("nLog4JPluginTest");
		// With additivity off, the event does not reach the root logger's appenders, so only the
		// capturing appender counts it.
		logger.setAdditivity(false);
		// Events below INFO are dropped before any appender sees them.
		logger.setLevel(Level.INFO);
		logger.addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent anEvent)
			{
				seen.add(anEvent);
			}

			public void close()
			{
			}

			// The appender only stores events and formats nothing, so it needs no layout.
			public boolean requiresLayout()
			{
				return false;
			}
		});
		nLog4JPlugin plugin = new nLog4JPlugin();
		plugin.setName("nLog4JPluginTest");
		plugin.report(7, "realm started");
		assertEquals(1, seen.size());
		// Level 7 is expected to map to FATAL, log4j's most severe standard level.
		assertEquals(Level.FATAL, seen.get(0).getLevel());
	}
}

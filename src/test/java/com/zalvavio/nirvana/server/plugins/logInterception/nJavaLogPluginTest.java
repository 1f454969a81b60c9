/*
 * Checks that the java.util.logging plug-in turns a report at level 7 into exactly one record,
 * with its text unchanged, on the logger whose name the plug-in was given.
 */
package com.zalvavio.nirvana.server.plugins.logInterception;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;

/**
 * Server log reports passed on to java.util.logging.
 */
public class nJavaLogPluginTest
{
	@Test
	public void levelSevenReportReachesAnInfoLogger()
	{
		final List<LogRecord> seen = new ArrayList<LogRecord>();
		Logger logger = Logger.getLogger("nJavaLogPluginTest");
		// With parent handlers off, only the capturing handler receives the record.
		logger.setUseParentHandlers(false);
		// With the logger at INFO, the record is only published if the plug-in logs level 7 at
		// INFO or higher.
		logger.setLevel(Level.INFO);
		logger.addHandler(new Handler()
		{
			public void publish(LogRecord aRecord)
			{
				seen.add(aRecord);
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		nJavaLogPlugin plugin = new nJavaLogPlugin();
		plugin.setName("nJavaLogPluginTest");
		plugin.report(7, "realm started");
		assertEquals(1, seen.size());
		assertEquals("realm started", seen.get(0).getMessage());
	}
}

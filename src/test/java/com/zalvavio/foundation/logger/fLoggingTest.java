package com.zalvavio.foundation.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class fLoggingTest
{
	private final List<String> myLines = new ArrayList<String>();
	private final fLogListener myListener = new fLogListener()
	{
		public void report(String aMessage)
		{
			myLines.add(aMessage);
		}

		public void report(int aLevel, String aMessage)
		{
			myLines.add(aMessage);
		}
	};
	private int mySavedLevel;
	private fLogging myLogger;

	@Before
	public void setUp()
	{
		mySavedLevel = fLogger.getLogLevel();
		myLogger = fLoggingFactory.getLogger("test.logging");
		myLogger.addLogListener(myListener);
	}

	@After
	public void tearDown()
	{
		myLogger.deleteLogListener(myListener);
		fLogger.setLogLevel(mySavedLevel);
	}

	private boolean received(String aText)
	{
		for (String line : myLines)
		{
			if (line.endsWith(aText)) return true;
		}
		return false;
	}

	@Test
	public void listenerGetsMessagesAtOrAboveTheLevelOnly()
	{
		myLogger.setLogLevel(fLogLevel.WARN);
		myLogger.debug("debug-line");
		myLogger.info("info-line");
		myLogger.warn("warn-line");
		myLogger.error("error-line");
		myLogger.log("log-line");

		assertFalse(received("debug-line"));
		assertFalse(received("info-line"));
		assertTrue(received("warn-line"));
		assertTrue(received("error-line"));
		assertTrue(received("log-line"));
		assertFalse(myLogger.canLog(fLogLevel.INFO));
		assertTrue(myLogger.canLog(fLogLevel.WARN));
		assertTrue(myLogger.isErrorEnabled());
	}

	@Test
	public void levelIsSharedWithFLoggerNumbers()
	{
		myLogger.setLogLevel(fLogLevel.ERROR);
		assertEquals(fLogger.sFailure, fLogger.getLogLevel());
		assertEquals(fLogLevel.ERROR, myLogger.getLogLevel());
		fLogger.setLogLevel(fLogger.sAudit);
		assertEquals(fLogLevel.LOG, myLogger.getLogLevel());
		assertFalse(myLogger.isWarningEnabled());
	}

	@Test
	public void redirectedLoggerKeepsItsOwnStreamAndLevel()
	{
		myLogger.setLogLevel(fLogLevel.FATAL);
		fLogging redirected = fLoggingFactory.getLogger("test.logging.redirected");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fLoggerUtils.redirectLogger(redirected, new PrintStream(bytes, true));
		redirected.setLogLevel(fLogLevel.INFO);

		redirected.info("to-own-stream");

		assertTrue(bytes.toString().contains("to-own-stream"));
		assertFalse(received("to-own-stream"));
		assertEquals(fLogLevel.FATAL, myLogger.getLogLevel());
	}
}

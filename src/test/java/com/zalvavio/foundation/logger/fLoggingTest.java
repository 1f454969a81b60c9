/*
 * Tests fLogging loggers from fLoggingFactory through a listener that collects every message they
 * report. The tests cover level filtering and the way a logger's level maps onto fLogger's global
 * numeric level. They also check that a redirected logger keeps its own stream and level, and how
 * fFixedLogStream behaves when a roll fails. setUp saves the global level and attaches the
 * listener; tearDown detaches it and restores the level, so one test's settings do not leak into
 * the next.
 */
package com.zalvavio.foundation.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.base.fBaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fLoggingTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	/**
	 * Filled by both report overloads; received matches by endsWith, so any text placed before a
	 * message is ignored.
	 */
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
		// The logger level is global (see levelIsSharedWithFLoggerNumbers), so it is saved here
		// for tearDown to restore.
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
		// At WARN, debug and info are dropped, while warn, error and log reach the listener.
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
		// Setting ERROR on the logger shows up as fLogger.sFailure on the global level; setting
		// fLogger.sAudit reads back as LOG, at which warnings are not enabled.
		assertEquals(fLogger.sFailure, fLogger.getLogLevel());
		assertEquals(fLogLevel.ERROR, myLogger.getLogLevel());
		fLogger.setLogLevel(fLogger.sAudit);
		assertEquals(fLogLevel.LOG, myLogger.getLogLevel());
		assertFalse(myLogger.isWarningEnabled());
	}

	@Test
	public void redirectedLoggerKeepsItsOwnStreamAndLevel()
	{
		// Set before the redirect so the last assertion can show that neither the redirect nor the
		// redirected logger's INFO level changed this logger.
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

	/**
	 * The number given to the file logger is its size limit (cluster.log passes 1000000), not its
	 * level, so a line at audit level is written.
	 */
	@Test
	public void fileLoggerNumberIsASizeLimitNotALevel() throws Exception
	{
		File tFile = new File(myFolder.getRoot(), "cluster.log");
		// Audit level is used on purpose: if 1000000 were taken as a level, the line might be
		// filtered out.
		fLogger tLog = new fLogger(tFile.getPath(), 1000000);
		tLog.report(fLogger.sAudit, "header-line");

		assertTrue(new String(Files.readAllBytes(tFile.toPath())).contains("header-line"));
	}

	/**
	 * A log whose old copy cannot be replaced keeps writing to the same file and tries the next
	 * roll only after another full log size.
	 */
	@Test
	public void logThatCannotRollKeepsWritingAndWaitsAFullSizeToRetry() throws Exception
	{
		File tFile = new File(myFolder.getRoot(), "x.log");
		File tOld = new File(myFolder.getRoot(), "x.log_old");
		// A folder that is not empty can be neither deleted nor replaced by a rename.
		assertTrue(tOld.mkdir());
		assertTrue(new File(tOld, "keep").createNewFile());
		// Static and shared, so it is restored in the finally block; 100 matches the size given to
		// the stream below.
		int tSavedSize = fLogger.sDefaultLogSize;
		fLogger.sDefaultLogSize = 100;
		// As with ExitOnDiskIOError false, a failed roll is reported and the realm goes on.
		boolean tSavedExit = fBaseApplication.getApplication().isExitOnIOErrors();
		fBaseApplication.getApplication().setExitOnIOErrors(false);
		try
		{
			fFixedLogStream tStream = new fFixedLogStream(tFile.getPath(), 100, new fLogHistoryManager());
			// 150 bytes exceed the 100-byte size, so a roll is tried, and it fails because
			// x.log_old is a non-empty folder.
			tStream.write(new byte[150]);
			tStream.write("after-roll".getBytes());
			// The two later writes total 19 bytes (10 and 9), far short of another 100, so no
			// second roll is tried.
			tStream.write("next-line".getBytes());
			tStream.flush();
		}
		finally
		{
			fLogger.sDefaultLogSize = tSavedSize;
			fBaseApplication.getApplication().setExitOnIOErrors(tSavedExit);
		}

		String tText = new String(Files.readAllBytes(tFile.toPath()));
		assertTrue(tText.endsWith("after-rollnext-line"));
		// indexOf equals lastIndexOf when the closing notice appears once or not at all, so two
		// failed rolls would fail this.
		assertEquals(tText.indexOf("Log has been closed"), tText.lastIndexOf("Log has been closed"));
	}
}

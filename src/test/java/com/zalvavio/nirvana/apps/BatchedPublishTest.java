package com.zalvavio.nirvana.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * BatchedPublish started through its main in its own JVM.
 */
public class BatchedPublishTest
{
	/**
	 * The help flag prints the usage and ends the program; it is not looked up as a channel on
	 * the realm (here a port where no realm listens)
	 */
	@Test(timeout = 60000)
	public void helpFlagPrintsTheUsageAndEnds() throws Exception
	{
		File lDir = Files.createTempDirectory("t30batched").toFile();
		try
		{
			ProgramRun lRun = new ProgramRun(lDir, "nsp://127.0.0.1:" + RealmTestSupport.freePort(), "com.zalvavio.nirvana.apps.BatchedPublish", "-?");
			String lOut = lRun.finish(30000);
			assertTrue(lOut, lOut.startsWith("Usage ..."));
			assertEquals(lOut, 0, lRun.exitValue());
		}
		finally
		{
			lDir.delete();
		}
	}
}

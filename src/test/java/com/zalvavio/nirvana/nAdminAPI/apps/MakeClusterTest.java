/*
 * Runs MakeCluster's main in a separate JVM with only a cluster name, then checks that it prints
 * the missing convert-flag message and exits with status 1.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.apps.ProgramRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * MakeCluster started through its main in its own JVM.
 */
public class MakeClusterTest
{
	@Test(timeout = 60000)
	public void clusterNameAloneIsToldTheConvertFlagIsMissing() throws Exception
	{
		File lDir = Files.createTempDirectory("t30make").toFile();
		try
		{
			// Only t30c follows the class name, so no convert flag reaches the program.
			ProgramRun lRun = new ProgramRun(lDir, new String[0], "com.zalvavio.nirvana.nAdminAPI.apps.MakeCluster", "t30c");
			String lOut = lRun.finish(30000);
			assertTrue(lOut, lOut.contains("The flag whether to convert local stores to cluster wide ones is missing"));
			assertEquals(lOut, 1, lRun.exitValue());
		}
		finally
		{
			lDir.delete();
		}
	}
}

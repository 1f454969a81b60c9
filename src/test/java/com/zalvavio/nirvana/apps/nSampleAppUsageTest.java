package com.zalvavio.nirvana.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The programs started through main, without RNAME: each prints its own usage and ends with
 * status 1 before connecting anywhere. And the RNAME rule every sample connects by.
 */
public class nSampleAppUsageTest
{
	@Test
	public void programsPrintTheirUsageWhenARequiredArgumentIsMissing() throws Exception
	{
		// no channel name
		assertUsage("com.zalvavio.nirvana.apps.XMLPublish", "nxmlpub <channel name> <xml file> [count] [size] ");
		// a channel name, but no RNAME
		assertUsage("com.zalvavio.nirvana.apps.namedChannelIterator", "nnamediterator <channel name> [name] [start eid]", "chan");
		// no export file: the usage, then the environment help of nSampleApp
		String lOut = assertUsage("com.zalvavio.nirvana.nAdminAPI.apps.nExportRealmXML", "nexportrealmxml [export_file_location]");
		assertTrue(lOut, lOut.contains("(RNAME) - One or more RNAME entries in the form protocol://host:port"));
		// a command, but no RNAME
		assertUsage("com.zalvavio.nirvana.nAdminAPI.apps.nInterfaceConfig", "ninterfaceconfig [command]", "list");
	}

	@Test
	public void rnameListsTheRealmsInOrder()
	{
		assertArrayEquals(new String[] { "nsp://127.0.0.1:9000", "nhp://localhost:9001" },
				nSampleApp.parseRealmProperties("nsp://127.0.0.1:9000, nhp://localhost:9001,,"));
	}

	/**
	 * Runs the program's main in its own JVM with RNAME unset; checks status 1 and the usage line
	 */
	private static String assertUsage(String aClass, String aUsageLine, String... someArgs) throws Exception
	{
		List<String> lCommand = RealmTestSupport.javaCommand();
		lCommand.add(aClass);
		lCommand.addAll(Arrays.asList(someArgs));
		ProcessBuilder lBuilder = new ProcessBuilder(lCommand);
		lBuilder.environment().remove("RNAME");
		lBuilder.redirectErrorStream(true);
		Process lProcess = lBuilder.start();
		lProcess.getOutputStream().close();
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		InputStream lIn = lProcess.getInputStream();
		byte[] lBuffer = new byte[4096];
		int lRead;
		while ((lRead = lIn.read(lBuffer)) != -1)
		{
			lOut.write(lBuffer, 0, lRead);
		}
		assertTrue(aClass + " did not end", lProcess.waitFor(20, TimeUnit.SECONDS));
		String lText = lOut.toString();
		assertEquals(aClass + " : " + lText, 1, lProcess.exitValue());
		assertTrue(aClass + " : " + lText, lText.startsWith("Usage ..."));
		assertTrue(aClass + " : " + lText, lText.contains(aUsageLine));
		return lText;
	}
}

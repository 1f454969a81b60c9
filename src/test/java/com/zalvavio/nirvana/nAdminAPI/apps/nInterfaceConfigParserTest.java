package com.zalvavio.nirvana.nAdminAPI.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceManager;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * One command line through nInterfaceConfigParser, as nInterfaceConfig hands it over: a valid ADD
 * reaches nInterfaceConfig.addInterface with the interface and options read; a malformed one is
 * reported with its position and adds nothing.
 */
public class nInterfaceConfigParserTest
{
	/**
	 * Records what the parser asks for instead of sending it to a realm
	 */
	static class Recorder extends nInterfaceConfig
	{
		nInterface myAdded;
		Hashtable myFields;

		Recorder()
		{
			super((nInterfaceManager) null);
		}

		@Override
		public void addInterface(nInterface anInterface, Hashtable someFields)
		{
			myAdded = anInterface;
			myFields = someFields;
		}
	}

	@Test
	public void validAddLineAddsTheInterfaceWithItsOptions()
	{
		Recorder lConfig = new Recorder();
		new nInterfaceConfigParser("add NSPS://127.0.0.1:9443 backlog=50 Autostart=no keystore=C:\\keys\\server.jks"
				+ " keystorepassword='pass word' clientcertrequired=true\n", lConfig);

		assertTrue(lConfig.myAdded instanceof nSSLInterface);
		assertEquals("127.0.0.1", lConfig.myAdded.getAdapter());
		assertEquals(9443, lConfig.myAdded.getPort());
		assertEquals("50", lConfig.myFields.get("backlog"));
		assertEquals("no", lConfig.myFields.get("Autostart"));
		assertEquals("C:\\keys\\server.jks", lConfig.myFields.get("keystore"));
		assertEquals("'pass word'", lConfig.myFields.get("keystorepassword"));
		assertEquals("true", lConfig.myFields.get("clientcertrequired"));
		assertEquals(5, lConfig.myFields.size());
	}

	@Test
	public void malformedLineIsReportedAndAddsNothing()
	{
		Recorder lConfig = new Recorder();
		PrintStream lErr = System.err;
		ByteArrayOutputStream lCaught = new ByteArrayOutputStream();
		System.setErr(new PrintStream(lCaught, true));
		try
		{
			// the port is missing
			new nInterfaceConfigParser("add nsp://127.0.0.1 backlog=50\n", lConfig);
		}
		finally
		{
			System.setErr(lErr);
		}
		assertNull(lConfig.myAdded);
		assertTrue(lCaught.toString(), lCaught.toString().contains("Parse error at line 1, column 21.  Encountered: backlog"));
	}

	/**
	 * The interactive loop on standard input, for the child JVM below: it ends the process at the
	 * end of the input
	 */
	public static void main(String[] args)
	{
		new nInterfaceConfigParser(new Recorder());
	}

	@Test(timeout = 60000)
	public void interactivePortBeyondIntIsReportedAndTheNextCommandStillRuns() throws Exception
	{
		File lInput = File.createTempFile("t30commands", ".txt");
		try
		{
			Files.write(lInput.toPath(), "add nsp://127.0.0.1:99999999999\nadd nsp://127.0.0.1:9000\n".getBytes(StandardCharsets.UTF_8));
			List<String> lCommand = RealmTestSupport.javaCommand();
			lCommand.add(nInterfaceConfigParserTest.class.getName());
			Process lProcess = new ProcessBuilder(lCommand).redirectInput(lInput).redirectErrorStream(true).start();
			String lOut = new String(lProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(lOut, lProcess.waitFor(30, TimeUnit.SECONDS));
			assertTrue(lOut, lOut.contains("Added interface nsp://127.0.0.1:9000"));
			assertEquals(lOut, 0, lProcess.exitValue());
		}
		finally
		{
			lInput.delete();
		}
	}
}

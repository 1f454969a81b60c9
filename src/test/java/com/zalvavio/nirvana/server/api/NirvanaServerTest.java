package com.zalvavio.nirvana.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.security.fSecurityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The embedding API, made by a program that embeds a realm: an existing security file is used,
 * and a failed shutdown still lets the program make a new server.
 */
public class NirvanaServerTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	@Test(timeout = 60000)
	public void existingSecurityFileIsUsedAndAServerCanBeMadeAgainAfterAFailedShutdown() throws Exception
	{
		File dir = myFolder.getRoot();
		File nirvana = myFolder.newFolder("nirvana");
		Files.write(new File(nirvana, "SecurityFile.txt").toPath(), "admin@somehost\n".getBytes("UTF-8"));

		NirvanaServer server = new NirvanaServer(dir.getAbsolutePath(), "embedded", 2, "nsp://127.0.0.1:0");
		assertEquals(1, fSecurityManager.getInstance().getAdmins().size());
		assertEquals("admin@somehost", fSecurityManager.getInstance().getAdmins().get(0).toString());

		try
		{
			server.shutdown();
			fail("shutdown before start has no server to stop");
		}
		catch (NullPointerException expected)
		{
		}
		new NirvanaServer(dir.getAbsolutePath(), "embedded", 2, "nsp://127.0.0.1:0");
	}
}

package com.zalvavio.nirvana.nAdminAPI.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.apps.ProgramRun;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * nModifyTransactionChannel through its main in a child JVM, against a realm in this JVM.
 */
public class nModifyTransactionChannelTest
{
	/**
	 * The help flag alone shows the usage; a run whose last flag has no value still sets the
	 * realm's transaction channel from the flags before it, in the order given.
	 */
	@Test(timeout = 150000)
	public void helpAloneAndAFlagWithoutValue() throws Exception
	{
		File lRoot = Files.createTempDirectory("t36tx").toFile();
		int lPort = RealmTestSupport.freePort();
		Server lServer = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(lRoot, "t36tx"), "t36tx", lPort);
		nSession lSession = RealmTestSupport.connect(lPort, 60000);
		String lRname = "nsp://127.0.0.1:" + lPort;
		nRealmNode lRealm = null;
		try
		{
			String lOut = new ProgramRun(lRoot, lRname, nModifyTransactionChannel.class.getName(), "-?").finish(30000);
			assertTrue(lOut, lOut.contains("nModifyTransactionChannel <-t"));

			ProgramRun lRun = new ProgramRun(lRoot, lRname, nModifyTransactionChannel.class.getName(), "-a", "5000", "-t", "P", "-c");
			assertTrue(lRun.output(), lRun.await("Press any key to quit", 60000));
			lRun.finish(30000);
			lRealm = new nRealmNode(new nSessionAttributes(lRname));
			nChannelAttributes lTx = ((nAdminSession) lRealm.getSession()).findTXChannel().getChannelAttributes();
			assertEquals(nChannelAttributes.PERSISTENT_TYPE, lTx.getType());
			assertEquals(5000L, lTx.getTTL());
		}
		finally
		{
			if (lRealm != null)
				lRealm.close();
			RealmTestSupport.stopRealm(lSession, lServer, lRoot);
		}
	}
}

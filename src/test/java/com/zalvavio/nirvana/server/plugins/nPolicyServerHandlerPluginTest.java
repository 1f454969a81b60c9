/*
 * Writes two policy files into a temp folder, feeds the policy handler a single policy-file
 * request over in-memory streams, and waits until the handler closes the reply stream. Reply keeps
 * the written bytes and releases a latch on close, so the test can wait for the end of the answer.
 * The expected reply is the content of both files, each followed by a NUL byte, with
 * clientaccesspolicy.xml first.
 */
package com.zalvavio.nirvana.server.plugins;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The policy server answering a policy-file-request with the policy files of its folder.
 */
public class nPolicyServerHandlerPluginTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	@BeforeClass
	public static void environment() throws Exception
	{
		PluginTestSupport.environment();
	}

	/**
	 * Collects what is written and counts down once closed
	 */
	private static class Reply extends ByteArrayOutputStream
	{
		/**
		 * One count, so the first close releases the waiting test.
		 */
		final CountDownLatch myClosed = new CountDownLatch(1);

		/**
		 * Closing only counts down the latch, so the written bytes stay readable for the
		 * assertion.
		 */
		@Override
		public void close()
		{
			myClosed.countDown();
		}
	}

	/**
	 * The 20-second limit is above the 15-second await, so a stuck handler fails on the await's
	 * message rather than on the test timeout.
	 */
	@Test(timeout = 20000)
	public void requestIsAnsweredWithThePolicyFilesAndEndsWithTheStream() throws Exception
	{
		File dir = myFolder.getRoot();
		Files.write(new File(dir, "clientaccesspolicy.xml").toPath(), "<access-policy/>".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, "crossdomain.xml").toPath(), "<cross-domain-policy/>".getBytes(StandardCharsets.US_ASCII));
		// The handler is pointed at the temp folder that holds the two policy files.
		nPolicyServerHandlerPlugin policy = new nPolicyServerHandlerPlugin(dir.getAbsolutePath(), null);

		Reply reply = new Reply();
		// A NUL byte ends the request, and the input then has no more bytes, as when a client
		// closes after asking.
		byte[] request = "<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII);
		policy.handlePolicyRequest(new PluginTestSupport.TestDriver(), new ByteArrayInputStream(request), reply);

		// the client closes after its request: the task must end and close the connection
		assertTrue("the policy request never finished", reply.myClosed.await(15, TimeUnit.SECONDS));
		// Each file's content is expected to be followed by a NUL byte, clientaccesspolicy.xml
		// first and crossdomain.xml second.
		assertEquals("<access-policy/>\0<cross-domain-policy/>\0", new String(reply.toByteArray(), StandardCharsets.US_ASCII));
	}
}

/*
 * Checks that commit on a session that is not transacted throws IllegalStateException, even when
 * the connection is set to retry commits.
 */
package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.fail;

import javax.jms.IllegalStateException;

import org.junit.Test;

/**
 * Commits of a session whose connection retries failed commits.
 */
public class SessionImplTest
{
	/**
	 * The timeout makes the test fail instead of hanging if the commit keeps retrying.
	 */
	@Test(timeout = 10000)
	public void commitOfANonTransactedSessionFailsInsteadOfRetrying() throws Exception
	{
		ConnectionImpl con = new ConnectionImpl(null, null);
		con.retryCommit = true;
		try
		{
			new SessionImpl(con).commit();
			fail("a session that is not transacted cannot commit");
		}
		catch (IllegalStateException expected)
		{
		}
	}
}

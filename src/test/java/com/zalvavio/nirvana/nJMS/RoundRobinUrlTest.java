/*
 * Checks that a realm address made of bracketed groups is validated, and that each getRNAMEs call
 * on one destination returns the next group, wrapping round; a plain address comes back unchanged.
 */
package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.nJMS.roundRobin.Constants;

import javax.jms.JMSException;

import org.junit.Test;

/**
 * Round-robin realm lists: a row of bracketed address lists, one taken per new connection in turn.
 */
public class RoundRobinUrlTest
{
	/**
	 * Two groups: the first with ports 9000 and 9001, the second with port 9002.
	 */
	private static final String URL = "(nsp://127.0.0.1:9000,nsp://127.0.0.1:9001) (nsp://127.0.0.1:9002)";

	@Test
	public void connectionsTakeTheGroupsInTurn() throws Exception
	{
		Constants.validateRoundRobinUrl(URL);
		DestinationImpl realm = new DestinationImpl(URL);
		assertEquals("nsp://127.0.0.1:9000,nsp://127.0.0.1:9001", realm.getRNAMEs());
		assertEquals("nsp://127.0.0.1:9002", realm.getRNAMEs());
		// After the last group, the turn wraps back to the first.
		assertEquals("nsp://127.0.0.1:9000,nsp://127.0.0.1:9001", realm.getRNAMEs());
		assertEquals("nsp://127.0.0.1:9000", new DestinationImpl("nsp://127.0.0.1:9000").getRNAMEs());
	}

	@Test
	public void malformedUrlsAreRefused()
	{
		// In turn: an unclosed bracket, an empty group, text after the closing bracket, and a
		// group whose entry is not an address.
		for (String url : new String[] {"(nsp://127.0.0.1:9000", "()", "(nsp://127.0.0.1:9000)x", "(nsp://127.0.0.1:9000)(bogus)"})
		{
			try
			{
				Constants.validateRoundRobinUrl(url);
				fail("accepted: " + url);
			}
			catch (JMSException expected)
			{
			}
		}
	}
}

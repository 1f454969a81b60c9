package com.zalvavio.foundation.security.auth;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The in-memory directory that the file directories load their users into.
 */
public class fMemoryDirectoryTest
{
	/**
	 * No attribute names means all of the user's attributes, as fLookupAdapter.lookup says
	 */
	@Test
	public void lookupWithoutNamesGivesAllAttributes()
	{
		fMemoryDirectory lDir = new fMemoryDirectory();
		lDir.setAttribute("bob", new fAttribute("PASSWORD", "secret"));
		lDir.setAttribute("bob", new fAttribute("GROUP", "admins"));
		List<fAttribute> lFound = lDir.lookup("bob", (List<String>) null);
		assertEquals(2, lFound.size());
		assertEquals("PASSWORD", lFound.get(0).getName());
		assertEquals("GROUP", lFound.get(1).getName());
	}
}

/*
 * Checks that setting a servlet context attribute to null removes it, so a later get returns null.
 */
package com.zalvavio.nirvana.server.plugins.modules.servlet;

import org.junit.Test;

import java.util.Hashtable;

import static org.junit.Assert.assertNull;

/**
 * The servlet context's attributes.
 */
public class nServletContextTest
{
	@Test
	public void settingANullValueRemovesTheAttribute()
	{
		nServletContext context = new nServletContext("/servlet/", null, new Hashtable());
		context.setAttribute("counter", "1");
		context.setAttribute("counter", null);
		assertNull(context.getAttribute("counter"));
	}
}

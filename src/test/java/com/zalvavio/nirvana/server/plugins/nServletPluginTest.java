/*
 * Checks that the servlet plug-in takes a one-digit SessionTimeout from the settings table given
 * to putMissingProps and reports it from getTimeout.
 */
package com.zalvavio.nirvana.server.plugins;

import org.junit.Test;

import java.util.Hashtable;

import static org.junit.Assert.assertEquals;

/**
 * The servlet plug-in's settings.
 */
public class nServletPluginTest
{
	@Test
	public void singleDigitSessionTimeoutIsTaken()
	{
		Hashtable<String, String> settings = new Hashtable<String, String>();
		settings.put("SessionTimeout", "5");
		nServletPlugin plugin = new nServletPlugin();
		plugin.putMissingProps(settings);
		assertEquals(5, plugin.getTimeout());
	}
}

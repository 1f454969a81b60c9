/*
 * Checks that adding a second plug-in on a mount that is already taken leaves the first in place
 * and never mounts the second. Each plug-in is a dynamic proxy that writes the mount it receives
 * into a one-slot array the test then reads.
 */
package com.zalvavio.nirvana.server.plugins;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Mounting plug-ins on the plug-in manager.
 */
public class nPluginManagerTest
{
	@BeforeClass
	public static void environment() throws Exception
	{
		PluginTestSupport.environment();
	}

	/**
	 * A plug-in that only records the mount it is given
	 */
	private static nPlugin plugin(final String[] aMount)
	{
		return (nPlugin) Proxy.newProxyInstance(nPlugin.class.getClassLoader(), new Class<?>[] { nPlugin.class }, (p, m, a) -> {
			if (m.getName().equals("setMount"))
				aMount[0] = (String) a[0];
			// equals answers by identity, so the two proxies differ even though both give the name
			// "test".
			if (m.getName().equals("equals"))
				return p == a[0];
			return m.getName().equals("getName") ? "test" : null;
		});
	}

	@Test
	public void aSecondPluginOnTheSameMountDoesNotReplaceTheFirst()
	{
		nPluginManager manager = new nPluginManager();
		String[] first = new String[1];
		String[] second = new String[1];
		manager.addPlugin("api", plugin(first));
		manager.addPlugin("api", plugin(second));
		// The mount name "api" is given to the plug-in with slashes added, as "/api/".
		assertEquals("/api/", first[0]);
		assertNull("the second plug-in was mounted over the first", second[0]);
	}
}

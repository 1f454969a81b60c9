package com.zalvavio.foundation.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Simple wrapper for an instance manager
 * 
 *
 */
@SuppressWarnings("rawtypes")
public class fInstanceManager 
{
	/**
	 * The class to run can be replaced with a system property. Without it the default is used.
	 */
	private static String IMPLEMENTATION_CLASS = System.getProperty("IMPLEMENTATION_CLASS","com.softwareag.num.install.NUMInstanceManager");
	public static void main(String[] args) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException 
	{
		// The class is loaded by reflection, so this launcher needs no compile-time dependency on
		// it.
		Class imclass;
		try
		{
			imclass = Class.forName(IMPLEMENTATION_CLASS);
		}
		catch (ClassNotFoundException e)
		{
			// The default names an installer that is not part of this build: say so and stop.
			System.err.println("Instance manager class " + IMPLEMENTATION_CLASS + " is not installed; name one with -DIMPLEMENTATION_CLASS=<class with a main>");
			System.exit(1);
			return;
		}
		Method main = imclass.getMethod("main", String[].class);
		// The cast to Object passes args as the single String[] parameter, instead of spreading it
		// as varargs.
		main.invoke(null, (Object)args);
	}
}

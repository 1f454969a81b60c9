package com.zalvavio.foundation.drivers.jdk;

/**
 * JVM specific set up run once when the environment is set up.
 */
public interface fInitialSetup
{
	public void setupEnvironment();
}

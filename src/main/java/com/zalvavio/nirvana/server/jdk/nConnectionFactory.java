package com.zalvavio.nirvana.server.jdk;

import com.zalvavio.foundation.drivers.fDriverFactory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a JDK version specific method of allocating a fDriverFactory implementation 
 *
 */
public interface nConnectionFactory {
	/**
	 * nJDKHelper selects the implementation by JDK version.
	 */
	public fDriverFactory create(String aDescription);
	/**
	 * Flushes aOutput, bounded by aTimeOut.
	 */
	public void flushStream(OutputStream aOutput, long aTimeOut) throws IOException;
}

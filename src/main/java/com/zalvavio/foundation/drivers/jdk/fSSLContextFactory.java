package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;

import java.io.IOException;

/**
 * Builds the SSL context for an SSL configuration, with the JVM specific classes.
 */
public interface fSSLContextFactory
{
	/**
	 * @param aConfig the key store, trust store and related settings
	 * @return an initialised javax.net.ssl.SSLContext
	 * @throws IOException if the context cannot be built
	 */
	public Object getContext(fBaseSSLConfig aConfig) throws IOException;
}

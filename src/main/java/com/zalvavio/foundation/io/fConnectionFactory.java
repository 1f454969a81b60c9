package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriverFactory;

/**
 * Makes the connections of fConnection.createConnection.
 */
public interface fConnectionFactory
{
	/**
	 * @param aDriverFactory the driver to use for the connection
	 * @param anEventFactory the factory used for default events
	 * @param aReadTimeout the number of ms to wait for a read to complete
	 * @param useNagle whether nagle's algorithm will be used
	 * @param theHandlerType the write handler for the connection
	 * @return the connection established
	 * @throws Exception if establishing the connection failed
	 */
	fConnection establishConnection(fDriverFactory aDriverFactory, fBaseEventFactory anEventFactory, int aReadTimeout, boolean useNagle, int theHandlerType) throws Exception;
}

package com.zalvavio.nirvana.client;

/**
 * Told about exceptions that arise outside any call of the application, for example a store
 * deleted on the server.
 */
public interface nAsyncExceptionListener
{
	public void handleException(nBaseClientException ex);
}

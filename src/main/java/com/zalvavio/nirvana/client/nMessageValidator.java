package com.zalvavio.nirvana.client;

import java.security.Provider;

/**
 * Checks the signature of received events. nConsumeEvent.validate calls start with the event's
 * signature, feeds the parts of the event through update and takes the result of check.
 */
public interface nMessageValidator
{
	public Provider getProvider();

	public void start(byte[] signature);

	public void stop();

	public void update(byte[] data) throws Exception;

	public Object check(byte[] signature) throws Exception;
}

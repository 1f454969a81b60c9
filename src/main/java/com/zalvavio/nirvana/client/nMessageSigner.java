package com.zalvavio.nirvana.client;

import java.security.Provider;

/**
 * Signs events before they are published. nConsumeEvent.sign feeds the parts of the event through
 * update and then takes the signature from sign.
 */
public interface nMessageSigner
{
	public Provider getProvider();

	public void update(byte[] data) throws Exception;

	public byte[] sign() throws Exception;
}

package com.zalvavio.nirvana.client;

/**
 * Passed to the session's asynchronous exception listeners when a store the client holds has been
 * deleted on the server. Raised with error code 0 and the nChannelNotFound reason.
 */
public class nStoreDeletedException extends nBaseClientException
{
	private final nAbstractChannel myStore;

	public nStoreDeletedException(String aMessage, nAbstractChannel aStore)
	{
		super(aMessage, 0, nBaseClientException.nChannelNotFound);
		myStore = aStore;
	}

	/**
	 * @return the channel or queue object that refers to the deleted store
	 */
	public nAbstractChannel getStore()
	{
		return myStore;
	}
}

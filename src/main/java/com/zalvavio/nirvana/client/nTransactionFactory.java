package com.zalvavio.nirvana.client;

/**
 * Creates transactions. A transaction takes a new id from the channel's session and is known to
 * the server only from its first publish.
 */
public final class nTransactionFactory
{
	private nTransactionFactory()
	{
	}

	/**
	 * @param anAttributes the channel, time to live, signer and timeout of the transaction
	 * @return a new transaction
	 */
	public static nTransaction create(nTransactionAttributes anAttributes)
	{
		return new nTransaction(anAttributes);
	}

	/**
	 * Creates a transaction for an id allocated before, for example to find out after a
	 * reconnect whether it was committed.
	 */
	public static nTransaction create(nTransactionAttributes anAttributes, long aTransactionId)
	{
		return new nTransaction(anAttributes, aTransactionId);
	}
}

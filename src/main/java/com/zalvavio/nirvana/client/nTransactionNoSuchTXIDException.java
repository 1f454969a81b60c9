/*
 * Transaction exception carrying the same code and reason as nUnknownTransactionIdException, so a
 * handler checking only the code cannot tell them apart.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 10 and the nTransactionNoSuchTXID reason.
 */
public class nTransactionNoSuchTXIDException extends nTransactionException
{
	public nTransactionNoSuchTXIDException()
	{
		super("No transaction with this id exists", 10, nBaseClientException.nTransactionNoSuchTXID);
	}

	public nTransactionNoSuchTXIDException(String aMessage)
	{
		super(aMessage, 10, nBaseClientException.nTransactionNoSuchTXID);
	}
}

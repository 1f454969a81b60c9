/*
 * Shares code and reason with nTransactionNoSuchTXIDException; the two differ only in class and
 * default message, both reaching nTransactionException's protected constructor.
 */
package com.zalvavio.nirvana.client;

/**
 * Raised with error code 10 and the nTransactionNoSuchTXID reason.
 */
public class nUnknownTransactionIdException extends nTransactionException
{
	public nUnknownTransactionIdException()
	{
		super("The transaction id is not known", 10, nBaseClientException.nTransactionNoSuchTXID);
	}

	public nUnknownTransactionIdException(String aMessage)
	{
		super(aMessage, 10, nBaseClientException.nTransactionNoSuchTXID);
	}
}

package com.zalvavio.nirvana.client;

/**
 * A queue reader whose consumed events are removed from the queue only when committed, and
 * given back to the queue when rolled back.
 */
public interface nQueueTransactionReader
{
	public void commit() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * @param aValue for synchronous readers the time to wait for the result, for asynchronous
	 *            readers the event id to commit up to
	 */
	public void commit(long aValue) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * @param aValue as for commit(long)
	 * @param aFlag for synchronous readers whether to wait for the result, for asynchronous
	 *            readers whether the commit covers all events up to aValue
	 */
	public void commit(long aValue, boolean aFlag) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * @param aValue as for rollback(long)
	 * @param aFlag for synchronous readers whether to roll back without waiting, for asynchronous
	 *            readers whether the rollback covers all events from aValue
	 */
	public void rollback(long aValue, boolean aFlag) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	public void rollback() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * @param aValue for synchronous readers the time to wait for the result, for asynchronous
	 *            readers the event id to roll back from
	 */
	public void rollback(long aValue) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
}

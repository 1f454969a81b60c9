package com.zalvavio.nirvana.client;

/**
 * Browses the events a durable holds without consuming them (nDurable.createViewer).
 */
public abstract class nDurableViewer
{
	protected final nDurable myDurable;

	protected nDurableViewer(nDurable aDurable)
	{
		myDurable = aDurable;
	}

	/**
	 * @return the next event, or null if there is none now
	 * @throws nIllegalStateException if the viewer was closed
	 */
	public abstract nConsumeEvent next() throws nSecurityException, nSessionPausedException, nSessionNotConnectedException,
			nRequestTimedOutException, nChannelNotFoundException, nIllegalStateException;

	public abstract void close() throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException;
}

/*
 * Exposes an XA session as a QueueSession; getQueueSession returns this same object, so both views
 * share one transaction state.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

/**
 * An XA session used as a QueueSession.
 */
public class XAQueueSessionImpl extends XASessionImpl implements XAQueueSession, QueueSession
{
	public XAQueueSessionImpl(ConnectionImpl aConnection)
	{
		super(aConnection);
	}

	public QueueSession getQueueSession() throws javax.jms.JMSException
	{
		return this;
	}
}

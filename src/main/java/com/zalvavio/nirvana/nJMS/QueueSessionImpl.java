package com.zalvavio.nirvana.nJMS;

import javax.jms.QueueSession;

/**
 * A session of a QueueConnection. SessionImpl serves the queue methods and refuses the topic ones
 * for this class.
 */
public class QueueSessionImpl extends SessionImpl implements QueueSession
{
	public QueueSessionImpl()
	{
		super();
	}

	public QueueSessionImpl(ConnectionImpl aConnection)
	{
		super(aConnection);
	}
}

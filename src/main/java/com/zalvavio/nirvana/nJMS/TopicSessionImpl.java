package com.zalvavio.nirvana.nJMS;

import javax.jms.TopicSession;

/**
 * A session of a TopicConnection. SessionImpl serves the topic methods and refuses the queue ones
 * for this class.
 */
public class TopicSessionImpl extends SessionImpl implements TopicSession
{
	public TopicSessionImpl()
	{
		super();
	}

	public TopicSessionImpl(ConnectionImpl aConnection)
	{
		super(aConnection);
	}
}

/*
 * Exposes an XA session as a TopicSession; getTopicSession returns this same object, so both views
 * share one transaction state.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.TopicSession;
import javax.jms.XATopicSession;

/**
 * An XA session used as a TopicSession.
 */
public class XATopicSessionImpl extends XASessionImpl implements XATopicSession, TopicSession
{
	public XATopicSessionImpl(ConnectionImpl aConnection)
	{
		super(aConnection);
	}

	public TopicSession getTopicSession() throws javax.jms.JMSException
	{
		return this;
	}
}

package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nQueue;

import javax.jms.Queue;

/**
 * Implementation of the javax.jms.Queue interface: a named queue of the realm.
 */
public class QueueImpl extends DestinationImpl implements Queue
{
	private static final long serialVersionUID = 1L;

	SessionImpl mySession = null;
	protected nQueue chan = null;

	public QueueImpl()
	{
		super();
	}

	/**
	 * @param name the queue name; dots are stored as '/', e.g. "a.b" becomes "a/b"
	 */
	public QueueImpl(String name)
	{
		super(name);
		if (myRNAME != null)
		{
			myRNAME = myRNAME.replace('.', '/');
		}
	}

	/**
	 * @param bytes the raw name
	 */
	public QueueImpl(byte[] bytes)
	{
		super(bytes);
	}

	/**
	 * @return the queue name, which is what toString() returns
	 */
	public String getQueueName() throws javax.jms.JMSException
	{
		return toString();
	}

	@Override
	public long getAttributesId()
	{
		// chan must be set first, as for TopicImpl.
		return chan.getQueueAttributes().getUniqueId();
	}
}

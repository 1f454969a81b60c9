package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nChannel;

import javax.jms.Topic;

/**
 * Implementation of the javax.jms.Topic interface. Provides an implementation
 * of the system-specific representation of a Topic.
 */
public class TopicImpl extends DestinationImpl implements Topic {
	SessionImpl mySession = null;
	protected nChannel chan = null;

	/**
	 * Constructor
	 */
	public TopicImpl() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the name to use
	 */
	public TopicImpl(String name) {
		super(name);
		// Stored names use '/' in place of '.', e.g. "a.b" becomes "a/b".
		myRNAME = myRNAME.replace('.', '/');
	}

	/**
	 * Constructor
	 * 
	 * @param bytes
	 *            the raw data
	 */
	public TopicImpl(byte[] bytes) {
		super(bytes);
	}

	/**
	 * Returns the topic name
	 * 
	 * @return the name of the topic
	 * @throws javax.jms.JMSException
	 */
	public String getTopicName() throws javax.jms.JMSException {
		// The topic name is whatever toString() returns.
		return toString();
	}

	@Override
	public long getAttributesId() {
		// chan must be set first. A topic with no channel throws NullPointerException here.
		return chan.getChannelAttributes().getUniqueId();
	}

}

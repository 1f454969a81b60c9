package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nEventProperties;

/**
 * The JMS header and properties of one message. The header fields live in the client API's
 * nHeader, which travels with the event; the user properties live in baseDictionary, which
 * travels as the event's properties. Destinations are kept as objects here and as names in the
 * nHeader.
 */
class Header
{
	/** Reply-to kinds as stored in nHeader.myReplyType */
	static final byte sReplyToTopic = 1;
	static final byte sReplyToQueue = 2;
	static final byte sReplyToTemporaryTopic = 3;
	static final byte sReplyToTemporaryQueue = 4;

	private static final String sUserId = "JMSXUserID";
	private static final String sAppId = "JMSXAppID";
	private static final String sDeliveryCount = "JMSXDeliveryCount";

	/** The user properties; created on first use */
	protected fEventDictionary baseDictionary = null;
	/** The producer that last sent the message */
	protected MessageProducerImpl jmsProducer = null;

	private final nHeader myHeader;
	private final MessageConsumerImpl myConsumer;
	private DestinationImpl myDestination = null;
	private DestinationImpl myReplyTo = null;
	private nEventProperties myProperties = null;

	/**
	 * The header of a new message: persistent, default priority, stamped with the creation time.
	 */
	Header()
	{
		myHeader = new nHeader();
		myHeader.setDeliveryMode((byte) MessageImpl.DEFAULT_DELIVERY_MODE);
		myHeader.setPriority((byte) javax.jms.Message.DEFAULT_PRIORITY);
		myHeader.setTimestamp(System.currentTimeMillis());
		myConsumer = null;
	}

	/**
	 * The header of a received message.
	 *
	 * @param aHeader the event's header, or null if the event had none
	 * @param aConsumer the consumer that received it; its destination is the message's
	 */
	Header(nHeader aHeader, MessageConsumerImpl aConsumer)
	{
		myHeader = (aHeader != null) ? aHeader : new nHeader();
		myConsumer = aConsumer;
		if (aConsumer != null)
		{
			myDestination = aConsumer.myDest;
		}
	}

	nHeader getHeader()
	{
		return myHeader;
	}

	void setMessageType(byte aType)
	{
		myHeader.setMessageType(aType);
	}

	String getMessageIdString()
	{
		return toString(myHeader.getMessageId());
	}

	void setMessageId(String anId)
	{
		myHeader.setMessageId(toBytes(anId));
	}

	long getTimestamp()
	{
		return myHeader.getTimestamp();
	}

	void setTimestamp(long aTime)
	{
		myHeader.setTimestamp(aTime);
	}

	long getTTL()
	{
		return myHeader.getTTL();
	}

	void setTTL(long aTTL)
	{
		myHeader.setTTL(aTTL);
	}

	void setRedeliveryCount(int aCount)
	{
		myHeader.setRedeliveredCount(aCount);
	}

	void setProducer(MessageProducerImpl aProducer)
	{
		jmsProducer = aProducer;
	}

	/**
	 * @return the destination set on the message, or for a received message the consumer's
	 *         destination, or one made from the name in the header
	 */
	DestinationImpl getDestinationImpl()
	{
		if ((myDestination == null) && (myHeader.getDestination() != null))
		{
			String name = toString(myHeader.getDestination());
			if ((myConsumer != null) && myConsumer.isQueueBased)
			{
				myDestination = new QueueImpl(name);
			}
			else
			{
				myDestination = new TopicImpl(name);
			}
		}
		return myDestination;
	}

	void setDestination(DestinationImpl aDestination)
	{
		myDestination = aDestination;
		myHeader.setDestination((aDestination == null) ? null : toBytes(aDestination.toString()));
	}

	byte[] getCorrelationIdAsBytes()
	{
		return myHeader.getCorrelationId();
	}

	void setCorrelationIdAsBytes(byte[] anId)
	{
		myHeader.setCorrelationId(anId);
	}

	String getCorrelationIdString()
	{
		return toString(myHeader.getCorrelationId());
	}

	void setCorrelationId(String anId)
	{
		myHeader.setCorrelationId(toBytes(anId));
	}

	/**
	 * @return the reply-to destination, rebuilt from its name and kind on a received message
	 */
	DestinationImpl getReplyTo()
	{
		if ((myReplyTo == null) && (myHeader.getReplyToName() != null))
		{
			String name = toString(myHeader.getReplyToName());
			switch (myHeader.getReplyType())
			{
				case sReplyToQueue:
					myReplyTo = new QueueImpl(name);
					break;
				case sReplyToTemporaryTopic:
					myReplyTo = new TemporaryTopicImpl(name);
					break;
				case sReplyToTemporaryQueue:
					myReplyTo = new TemporaryQueueImpl(name);
					break;
				default:
					myReplyTo = new TopicImpl(name);
					break;
			}
		}
		return myReplyTo;
	}

	void setReplyTo(DestinationImpl aDestination)
	{
		myReplyTo = aDestination;
		if (aDestination == null)
		{
			myHeader.setReplyToName(null);
			myHeader.setReplyType((byte) 0);
			return;
		}
		myHeader.setReplyToName(toBytes(aDestination.toString()));
		if (aDestination instanceof TemporaryQueueImpl)
		{
			myHeader.setReplyType(sReplyToTemporaryQueue);
		}
		else if (aDestination instanceof TemporaryTopicImpl)
		{
			myHeader.setReplyType(sReplyToTemporaryTopic);
		}
		else if (aDestination instanceof QueueImpl)
		{
			myHeader.setReplyType(sReplyToQueue);
		}
		else
		{
			myHeader.setReplyType(sReplyToTopic);
		}
	}

	int getDeliveryMode()
	{
		return myHeader.getDeliveryMode();
	}

	void setDeliveryMode(int aMode)
	{
		myHeader.setDeliveryMode((byte) aMode);
	}

	boolean isRedelivered()
	{
		return myHeader.isRedelivered();
	}

	void setRedelivered(boolean aFlag)
	{
		myHeader.setRedelivered(aFlag);
	}

	String getTypeString()
	{
		return toString(myHeader.getType());
	}

	void setType(String aType)
	{
		myHeader.setType(toBytes(aType));
	}

	long getExpiration()
	{
		return myHeader.getExpiration();
	}

	void setExpiration(long anExpiration)
	{
		myHeader.setExpiration(anExpiration);
	}

	int getPriority()
	{
		return myHeader.getPriority();
	}

	void setPriority(int aPriority)
	{
		myHeader.setPriority((byte) aPriority);
	}

	void setUserID(byte[] anId)
	{
		myHeader.setUserId(anId);
	}

	void setAppID(byte[] anId)
	{
		myHeader.setApplicationId(anId);
	}

	String getAppId()
	{
		return toString(myHeader.getApplicationId());
	}

	/**
	 * Drops all user properties (clearProperties).
	 */
	void reset()
	{
		baseDictionary = null;
		myProperties = null;
	}

	/**
	 * @return the value of a JMSX property the provider sets itself, or null for any other name
	 */
	Object checkKnownNames(String aName)
	{
		if (sUserId.equals(aName))
		{
			return toString(myHeader.getUserId());
		}
		if (sAppId.equals(aName))
		{
			return toString(myHeader.getApplicationId());
		}
		// Only received messages have a delivery count: 1 for the first delivery.
		if (sDeliveryCount.equals(aName) && (myConsumer != null))
		{
			return Integer.valueOf(myHeader.getRedeliveredCount() + 1);
		}
		return null;
	}

	/**
	 * @return the user properties, created empty on first use
	 */
	fEventDictionary getBaseDictionary()
	{
		if (baseDictionary == null)
		{
			baseDictionary = new fEventDictionary();
		}
		return baseDictionary;
	}

	/**
	 * @return the property with this name, or null if there is none
	 */
	Object getObject(String aName)
	{
		Object known = checkKnownNames(aName);
		if (known != null)
		{
			return known;
		}
		if ((aName == null) || (baseDictionary == null))
		{
			return null;
		}
		return baseDictionary.get(aName);
	}

	/**
	 * @return the properties a received message came with, or empty properties
	 */
	nEventProperties getJMSProperites()
	{
		return (myProperties != null) ? myProperties : new nEventProperties();
	}

	/**
	 * @return true when the properties came with a received event and so are shared with it
	 */
	boolean hasWritten()
	{
		return myProperties != null;
	}

	/**
	 * Takes the properties of a received event as the message's properties. The event's
	 * dictionary is shared, not copied.
	 */
	void setProperties(nEventProperties aProperties)
	{
		if (aProperties == null)
		{
			return;
		}
		myProperties = aProperties;
		baseDictionary = new nJmsEventProperties(aProperties, false).getLowerDictionary();
	}

	private static String toString(byte[] aValue)
	{
		return (aValue == null) ? null : fStringByteConverter.convert(aValue);
	}

	private static byte[] toBytes(String aValue)
	{
		return (aValue == null) ? null : fStringByteConverter.convert(aValue);
	}
}

package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fObjectIds;
import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fDataInputStream;
import com.zalvavio.foundation.io.fDataOutputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Base implementation of a JMS {@link Message}. It holds the standard message
 * header fields and the message properties, and provides pooled streams that
 * are used by the message subclasses to read and write their bodies.
 */
public class MessageImpl implements Message {
	
	/* Class name */
	private static final String CLASS_NAME = MessageImpl.class.getSimpleName();
	 
	/********************************************
	 *           Caching stream spools          *
	 *                                          *
	 ********************************************/
	private static final fCircularBuffer<ByteArrayOutputStream> myOutStreamers = new fCircularBuffer<ByteArrayOutputStream>(20);
	private static final fCircularBuffer<fByteArrayInputStream> myInStreamers = new fCircularBuffer<fByteArrayInputStream>(20);

	private static final fCircularBuffer myOutObjectStreamers = new fCircularBuffer(20);
	private static final fCircularBuffer<fDataOutputStream> myOutDataStreamers = new fCircularBuffer<fDataOutputStream>(20);
	private static final fCircularBuffer<fDataInputStream> myInDataStreamers = new fCircularBuffer<fDataInputStream>(20);

	private static final fCircularBuffer<fEventOutputStream> myEventOutStreams = new fCircularBuffer<fEventOutputStream>(20);
	private static final fCircularBuffer<fEventInputStream> myEventInStreams = new fCircularBuffer<fEventInputStream>(20);


	/********************************************
	 *          Default Message values          *
	 *                                          *
	 ********************************************/

	/** The default message delivery mode. */
	public static final int DEFAULT_DELIVERY_MODE = DeliveryMode.PERSISTENT;

	/********************************************
	 *          Standard Message keys           *
	 *                                          *
	 ********************************************/

	protected static final byte[] JMS_Timestamp = setupID("JMSTimestamp");

	protected static final byte[] JMS_MessageID = setupID("JMSMessageID");
	
	protected static final byte[] JMS_CorrelationID = setupID("JMSCorrelationID");
	
	protected static final byte[] JMS_ReplyTo = setupID("JMSReplyTo");
	
	protected static final byte[] JMS_Destination = setupID("JMSDestination");
	
	protected static final byte[] JMS_Redelivered = setupID("JMSRedelivered");
	
	protected static final byte[] JMS_Type = setupID("JMSType");
	
	protected static final byte[] JMS_Expiration = setupID("JMSExpiration");
	
	protected static final byte[] JMS_DeliveryMode = setupID("JMSDeliveryMode");
	
	protected static final byte[] JMS_Priority = setupID("JMSPriority");
	
	protected static final byte[] JMS_ReplyToType = setupID("JMSReplyToType");
	
	protected static final String JMS_Timestamp_s = "JMSTimestamp";

	protected static final String JMS_MessageID_s = "JMSMessageID";
	
	protected static final String JMS_CorrelationID_s = "JMSCorrelationID";
	
	protected static final String JMS_ReplyTo_s = "JMSReplyTo";
	
	protected static final String JMS_Destination_s = "JMSDestination";
	
	protected static final String JMS_Redelivered_s = "JMSRedelivered";
	
	protected static final String JMS_Type_s = "JMSType";
	
	protected static final String JMS_Expiration_s = "JMSExpiration";
	
	protected static final String JMS_DeliveryMode_s = "JMSDeliveryMode";
	
	protected static final String JMS_Priority_s = "JMSPriority";
	
	protected static final String JMS_ReplyToType_s = "JMSReplyToType";
	
	protected static final byte[] JMSX_UserID = setupID("JMSXUserID");
	
	protected static final byte[] JMSX_AppID = setupID("JMSXAppID");
	
	protected static final byte[] JMSX_State = setupID("JMSXState");
	
	protected static final byte[] JMSX_ProducerTXID = setupID("JMSXProducerTXID");
	
	protected static final byte[] JMSX_ConsumerTXID = setupID("JMSXConsumerTXID");
	
	protected static final String JMS_Msg_Type_str = "JMSMsgType";
	
	protected static final String OPEN_BRACE = "(";
	
	protected static final String CLOSE_BRACE = ")";
	
	static final byte BaseMessageType = 0;
	static final byte MapMessageType = 1;
	static final byte BytesMessageType = 2;
	static final byte ObjectMessageType = 3;
	static final byte StreamMessageType = 4;
	static final byte TextMessageType = 5;
	
	static final int type_byte = 0;
	static final int type_int = 1;
	static final int type_short = 2;
	static final int type_long = 3;
	static final int type_boolean = 4;
	static final int type_char = 5;
	static final int type_string = 6;
	static final int type_byteArray = 7;
	static final int type_float = 8;
	static final int type_double = 9;
	
	static final String rsvd_NULL = "NULL";
	static final String rsvd_TRUE = "TRUE";
	static final String rsvd_FALSE = "FALSE";
	static final String rsvd_NOT = "NOT";
	static final String rsvd_AND = "AND";
	static final String rsvd_OR = "OR";
	static final String rsvd_BETWEEN = "BETWEEN";
	static final String rsvd_LIKE = "LIKE";
	static final String rsvd_IN = "IN";
	static final String rsvd_IS = "IS";
	static final String rsvd_ESCAPE = "ESCAPE";

	static final String PERSISTENT = "PERSISTENT";
	static final String NON_PERSISTENT = "NON_PERSISTENT";

	protected static ConnectionMetaDataImpl impl = new ConnectionMetaDataImpl();
	byte[] buffer;
	
	protected SessionImpl mySession = null;
	protected MessageConsumerImpl consumer = null;
	protected nConsumeEvent evt = null;
	protected boolean readOnly = false;
	protected boolean readOnlyProperties = false;
	
	protected static Vector jmsKeys = setupKeys();
	protected static Vector reservedIdentifiers = setupReserved();
	
	protected Header hdr = null;
	
	protected ByteArrayOutputStream baos;
	protected fByteArrayInputStream bais;
	protected fEventInputStream eis;
	protected fEventOutputStream eos;
	protected String myGroupID = null;
	protected int myGroupSeq = -1;
	protected boolean isConsumed = false;
	protected boolean isSent = false;
	// Counts changes to the body and properties, so a sender that keeps the event it converted
	// from this message can tell that it must convert it again.
	protected int myChanges = 0;
	
	private boolean foreignDest = false;
	private Destination foreignDestObj=null;
	
	private static Vector setupReserved()
	{
		Vector v = new Vector();
		v.add(rsvd_NULL);
		v.add(rsvd_NULL.toLowerCase());
		v.add(rsvd_TRUE);
		v.add(rsvd_TRUE.toLowerCase());
		v.add(rsvd_FALSE);
		v.add(rsvd_FALSE.toLowerCase());
		v.add(rsvd_AND);
		v.add(rsvd_AND.toLowerCase());
		v.add(rsvd_NOT);
		v.add(rsvd_NOT.toLowerCase());
		v.add(rsvd_OR);
		v.add(rsvd_OR.toLowerCase());
		v.add(rsvd_IN);
		v.add(rsvd_IN.toLowerCase());
		v.add(rsvd_IS);
		v.add(rsvd_IS.toLowerCase());
		v.add(rsvd_LIKE);
		v.add(rsvd_LIKE.toLowerCase());
		v.add(rsvd_BETWEEN);
		v.add(rsvd_BETWEEN.toLowerCase());
		v.add(rsvd_ESCAPE);
		v.add(rsvd_ESCAPE.toLowerCase());
		
		try
		{
			Enumeration x = impl.getJMSXPropertyNames();
			while (x.hasMoreElements())
			{
				String key = (String) x.nextElement();
				if ((key.equals("JMSXGroupID") == false) && (key.equals("JMSXGroupSeq") == false))
				{
					v.add(key.toLowerCase());
					v.add(key);
				}
			}
		}
		catch (Exception ex)
		{			
		}
		
		return v;
	}

	private static Vector setupKeys()
	{
		Vector v = new Vector();
		v.add(JMS_Timestamp_s);
		v.add(JMS_MessageID_s);
		v.add(JMS_CorrelationID_s);
		v.add(JMS_ReplyTo_s);
		v.add(JMS_Destination_s);
		v.add(JMS_Redelivered_s);
		v.add(JMS_Type_s);
		v.add(JMS_Expiration_s);
		v.add(JMS_DeliveryMode_s);
		v.add(JMS_Priority_s);
		v.add(JMS_ReplyToType_s);
		return v;
	}

	/**
	 * Encodes the supplied message key into bytes.
	 * 
	 * @param iKey
	 *            The message key.
	 * @return The encoded key, or null if it could not be encoded. 
	 */
	protected static byte[] setupID(String iKey)
	{
		try
		{
			return iKey.getBytes(fObjectIds.sc_StringEncoding);
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	/**
	 * Constructs a MessageImpl instance.
	 * 
	 */
	public MessageImpl()
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName() + " [" + Thread.currentThread().getName() + "]");
		}

		hdr = new Header();
		setMtype(MessageImpl.BaseMessageType);
	}

	/**
	 * Constructs a MessageImpl with the specified type.
	 * 
	 * @param msgType
	 *            The type for this MessageImpl instance.
	 */
	protected MessageImpl(byte msgType)
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName() + " [" + Thread.currentThread().getName() + "]");
		}
		hdr = new Header();
		setMtype(msgType);
	}


	/**
	 * Constructs a MessageImpl with the specified type and specified {@link com.zalvavio.nirvana.client.nEventProperties}.
	 * 
	 * @param msgType
	 *            The type for this MessageImpl instance.
	 * @param properties
	 *            The properties for this message.
	 */
	protected MessageImpl(byte msgType, nEventProperties properties)
	{
		this(properties);
	}
	
	/**
	 * Constructs a MessageImpl with the specified {@link com.zalvavio.nirvana.client.nEventProperties}.
	 * 
	 * @param properties
	 *            The properties for this message.
	 */
	protected MessageImpl(nEventProperties properties)
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName() + " [" + Thread.currentThread().getName() + "]");
		}
	}

	/**
	 * Set the message type on the header.
	 * 
	 * @param type
	 *            The type of the message.
	 */
	protected void setMtype(byte type)
	{
		try
		{
			hdr.setMessageType(type);
		}
		catch (Exception ex)
		{}
	}
	
	/**
	 * 
	 * Initializes this message.
	 * Does nothing in MessageImpl instances.
	 * 
	 */
	protected void init()
	{
	}
	

	/**
	 * Returns a  ByteArrayOutputStream from the cache,
	 * or a newly constructed stream if the cache is empty.
	 * 
	 * @return a new ByteArrayOutputStream.
	 */
	protected static ByteArrayOutputStream allocateOutputStream()
	{
		synchronized (myOutStreamers)
		{
			if (myOutStreamers.size() > 0)
			{
				ByteArrayOutputStream ret = myOutStreamers.get();
				if (ret != null)
				{
					ret.reset();
					return ret;
				}
			}
		}
		return new ByteArrayOutputStream();
	}

	/**
	 * Returns a  fByteArrayInputStream from the cache,
	 * or a newly constructed stream if the cache is empty.
	 * 
	 * @return a new fByteArrayInputStream.
	 */
	protected static fByteArrayInputStream allocateInputStream(byte[] buffer)
	{
		synchronized (myInStreamers)
		{
			if (myInStreamers.size() > 0)
			{
				fByteArrayInputStream ret = myInStreamers.get();
				if (ret != null)
				{
					ret.reset(buffer);
					return ret;
				}
			}
		}
		return new fByteArrayInputStream(buffer);
	}

	/**
	 * Returns a  fEventOutputStream from the cache,
	 * or a newly constructed stream if the cache is empty.
	 * 
	 * @return a new fEventOutputStream.
	 */
	protected static fEventOutputStream allocateEventOutStream()
	{
		synchronized (myEventOutStreams)
		{
			if (myEventOutStreams.size() > 0)
			{
				fEventOutputStream ret = myEventOutStreams.get();
				if (ret != null)
				{
					return ret;
				}
			}
		}
		return new fEventOutputStream(allocateOutputStream(), null, true, false);
	}

	/**
	 * Returns a  fEventInputStream from the cache using the provided buffer of
	 * data, or a newly constructed stream if the cache is empty.
	 * 
	 * @return a new fEventInputStream, or null if it could not be created.
	 */
	protected static fEventInputStream allocateEventInStream(byte[] buffer)
	{
		synchronized (myEventInStreams)
		{
			if (myEventInStreams.size() > 0)
			{
				fEventInputStream ret = myEventInStreams.get();
				if (ret != null)
				{
					if ((ret.getPrimitiveInputStream() instanceof fByteArrayInputStream) == true)
					{
						((fByteArrayInputStream) ret.getPrimitiveInputStream()).reset(buffer);
						return ret;
					}
				}
			}

			try
			{
				return fStreamFactory.createInputStream(allocateInputStream(buffer), 100000000, true);
			}
			catch (IOException ex)
			{
			}
			return null;
		}
	}

	/**
	 * Returns a newly constructed ObjectOutputStream writing to the
	 * provided ByteArrayOutputStream.
	 * 
	 * @param nw the stream to write to.
	 * @return a new ObjectOutputStream, or null if it could not be created.
	 */
	protected static ObjectOutputStream allocateObjectOutStream(ByteArrayOutputStream nw)
	{

		try
		{
			return new ObjectOutputStream(nw);

		}
		catch (IOException ex)
		{
		}
		return null;
	}

	/**
	 * Returns a newly constructed ObjectInputStream reading from the
	 * provided fByteArrayInputStream instance.
	 * 
	 * @param bais a parameter for the input stream.
	 * @return a new ObjectInputStream, or null if it could not be created.
	 */
	protected static ObjectInputStream allocateObjectInStream(fByteArrayInputStream bais)
	{
		try
		{
			return new nObjectInputStream(bais);
		}
		catch (IOException ex)
		{
		}
		return null;
	}

	/**
	 * Returns a  fDataOutputStream from the cache using the 
	 * provided ByteArrayOutputStream instance,
	 * or a newly constructed stream if the cache is empty.
	 * 
	 * @param nw a parameter for the data stream.
	 * @return a new fDataOutputStream.
	 */
	protected static fDataOutputStream allocateDataOutStream(ByteArrayOutputStream nw)
	{
		try
		{
			synchronized (myOutDataStreamers)
			{
				if (myOutDataStreamers.size() > 0)
				{
					fDataOutputStream ret = myOutDataStreamers.get();
					if (ret != null)
					{
						ret.reset(nw);
						return ret;
					}
				}
			}

			return new fDataOutputStream(nw);
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	/**
	 * Returns a  fDataInputStream from the cache using the
	 * provided fByteArrayInputStream instance,
	 * or a newly constructed stream if the cache is empty.
	 * 
	 * @param in a parameter for the input stream.
	 * @return a new fDataInputStream.
	 */
	protected static fDataInputStream allocateDataInStream(fByteArrayInputStream in)
	{
		try
		{
			synchronized (myInDataStreamers)
			{
				if (myInDataStreamers.size() > 0)
				{
					fDataInputStream ret = myInDataStreamers.get();
					if (ret != null)
					{
						ret.reset(in);
						return ret;
					}
				}
			}

			return new fDataInputStream(in);
		}
		catch (Exception ex)
		{
		}

		return null;
	}

	/**
	 * Returns the supplied ByteArrayOutputStream to the cache allowing
	 * future reuse for this stream.
	 * 
	 * @param bais the ByteArrayOutputSTream to return to the cache.
	 */
	protected static void releaseOutputStream(ByteArrayOutputStream bais)
	{
		synchronized (myOutStreamers)
		{
			try
			{
				bais.flush();
				bais.reset();
				myOutStreamers.put(bais);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Returns the supplied fByteArrayInputStream to the cache allowing
	 * future reuse for this stream.
	 * 
	 * @param bais the fByteArrayInputStream to return to the cache.
	 */
	protected static void releaseInputStream(fByteArrayInputStream bais)
	{
		synchronized (myInStreamers)
		{
			try
			{
				bais.reset(null);
				myInStreamers.put(bais);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Returns the supplied fEventOutputStream to the cache allowing
	 * future reuse for this stream.
	 * 
	 * @param eos the fEventOutputStream to return to the cache.
	 */
	protected static void releaseEventStream(fEventOutputStream eos)
	{
		synchronized (myEventOutStreams)
		{
			try
			{
				eos.flush();
				OutputStream bais = eos.getPrimitiveOutputStream();
				if ((bais instanceof ByteArrayOutputStream) == true)
				{
					((ByteArrayOutputStream) bais).reset();
				}
				myEventOutStreams.put(eos);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Returns the supplied fEventInputStream to the cache allowing
	 * future reuse for this stream.
	 * 
	 * @param eis the fEventInputStream to return to the cache.
	 */
	protected static void releaseEventStream(fEventInputStream eis)
	{
		synchronized (myEventInStreams)
		{
			try
			{
				myEventInStreams.put(eis);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Flushes the supplied ObjectOutput. The stream is not cached.
	 * 
	 * @param oos the ObjectOutput to flush.
	 */
	protected static void releaseObjectStream(ObjectOutput oos)
	{
		synchronized (myOutObjectStreamers)
		{
			try
			{
				oos.flush();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Does nothing; ObjectInputStreams are not cached.
	 * 
	 * @param ois the ObjectInputStream being released.
	 */
	protected static void releaseObjectStream(ObjectInputStream ois)
	{
	}

	/**
	 * Returns the supplied fDataInputStream to the cache allowing
	 * future reuse for this stream.
	 * 
	 * @param dis the fDataInputStream to return to the cache.
	 */
	protected static void releaseDataStream(fDataInputStream dis)
	{
		synchronized (myInDataStreamers)
		{
			try
			{
				myInDataStreamers.put(dis);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Returns the supplied fDataOutputStream to the cache allowing
	 * future reuse for this stream.
	 * 
	 * @param dos the fDataOutputStream to return to the cache.
	 */
	protected static void releaseDataStream(fDataOutputStream dos)
	{
		synchronized (myOutDataStreamers)
		{
			try
			{
				myOutDataStreamers.put(dos);
			}
			catch (Exception ex)
			{
			}
		}
	}
	

    /** 
     * Gets the message ID for this Message  <p>
     * Returns "ID:unknown" if no ID has been set.
     * 
     * @return the message ID for this message
     * 
     * @throws JMSException if the JMS provider fails to get the message
     */
    public String getJMSMessageID() throws javax.jms.JMSException {
    	
    	if( hdr.getMessageIdString() == null ) return "ID:unknown";
    	
    	return hdr.getMessageIdString();
    	
    }

    /** 
     * Sets the message ID value for this Message <p>
     *
     * @param messageID The ID of the message
     *
     * @throws JMSException If the JMS provider fails to set the message
     */
    public void setJMSMessageID (java.lang.String messageID) throws javax.jms.JMSException {
    	try{
    		hdr.setMessageId(messageID);
    		
     	}catch(Exception ex) {
    		javax.jms.JMSException e = new javax.jms.JMSException("Message: Error setting message id "); 
    		e.setLinkedException(ex);
    		throw e;
    	}
      
    }

    /**
     * Gets the time at which this Message's was created <p>
     * 
     * @return the timestamp for this message
     *
     * @throws JMSException  if the timestamp has not been set
     */
    public long getJMSTimestamp () throws javax.jms.JMSException {
    	if( hdr.getTimestamp() == -2 )
    		throw new javax.jms.JMSException("Message: TimeStamp not set");
    	
    	return hdr.getTimestamp();
    	
    }

    /**
     * Sets the time at which a Message was created <p>
     *
     * @param timestamp The timestamp for the message
     *
     * @throws JMSException If the JMS provider fails to set the message
     */
    public void setJMSTimestamp (long timestamp) throws javax.jms.JMSException {
    	if(Constants.trace)
    	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setJMSTimestamp()"); 
    	hdr.setTimestamp(timestamp);
    	
    }
    
    /**
     * Sets the time to live on the header.
     * 
     * @param ttl
     * @throws JMSException
     */
    protected void setTTL( long ttl) throws javax.jms.JMSException
    {
    	hdr.setTTL(ttl);
    }
    
    /**
     * Sets the redelivery count on the header.
     * 
     * @param count
     * @throws JMSException
     */
    protected void setRedeliveryCount( int count) throws javax.jms.JMSException
    {
    	hdr.setRedeliveryCount(count);
    }
    
    /**
     * Sets the producer on the header, and takes the producer's destination
     * if no destination has been set yet.
     * 
     * @param producer
     * @throws JMSException
     */
    protected void setProducer(MessageProducer producer) throws javax.jms.JMSException
    {
    	hdr.setProducer((MessageProducerImpl) producer);
    	
    	if( hdr.getDestinationImpl() == null )
    		hdr.setDestination( (DestinationImpl)producer.getDestination() );
    }
    
    /**
     * Gets the correlation ID as an array of bytes for the Message <p>
     * <p>
     * The use of a byte[] value for JMSCorrelationID is non-portable.
     *
     * @return the correlation ID as a byte array for the message
     * @throws JMSException if the JMS provider fails to get the correlation ID
     */
    public byte[] getJMSCorrelationIDAsBytes() throws javax.jms.JMSException {
    	if(Constants.trace)
    		Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSCorrelationIDAsBytes()");
    	
    	return hdr.getCorrelationIdAsBytes( );
    	
    }

    /**
     * Sets the correlation ID as an array of bytes for the Message <p>
     * 
     * @param correlationID the correlation ID as a byte array for the message
     * @throws JMSException if the JMS provider fails to set the correlation ID
     */
    public void setJMSCorrelationIDAsBytes(byte [] correlationID) throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setJMSCorrelationIDAsBytes()");
    	
    	hdr.setCorrelationIdAsBytes(correlationID);
    }

    /**
     * Sets the correlation ID for the Message <p>
     * 
     * @param correlationID the message ID of a message being referred to
     * @throws JMSException if the JMS provider fails to set the correlation ID
     */
    public void setJMSCorrelationID(java.lang.String correlationID) throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setJMSCorrelationID()");
    	
    	hdr.setCorrelationId(correlationID);
    }

    /**
     * Gets the correlation ID for the Message  <p>
     *
     * @return the message ID of a message that this message is referring to
     *
     * @throws JMSException if the JMS provider fails to get the correlation ID
     */
    public java.lang.String getJMSCorrelationID() throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSCorrelationID()");
    	
    	return hdr.getCorrelationIdString();
    	
    }

    /**
     * Gets the Destination object that a reply message should be sent to  <p>
     *
     * @return a Destination object containing the name of the destination
     *
     * @throws JMSException if the JMS provider fails to get the Destination
     */
    public Destination getJMSReplyTo() throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSReplyTo()");
    	
    	return hdr.getReplyTo();
     
    }

    /**
     * Sets the <code>Destination</code> object that a reply message should
     * be sent to  <p>
     * 
     * @param destination a Destination object containing the name of the destination
     * 
     * @throws JMSException if the JMS provider fails to set the Destination
     */
    public void setJMSReplyTo(Destination destination) throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setJMSReplyTo()");
    		
    	hdr.setReplyTo((DestinationImpl) destination);
    	
    }

    /** 
     * Gets the Destination object for this Message  <p>
     * If a destination of another provider was set, that object is returned.
     * 
     * @return the destination object for this message
     */
    public Destination getJMSDestination()
        throws JMSException {
    	if(!foreignDest)
        {
            return hdr.getDestinationImpl();
        } else
        {
            return foreignDestObj;
        }
        
    }

    /**
     * Sets the Destination object for this Message <p>
     *
     * Destinations that are not {@link DestinationImpl} instances are kept
     * aside rather than stored in the header.
     *
     * @param destination a Destination object containing the name of the destination
     *
     * @throws JMSException If the JMS provider fails to set the Destination
     */
    public void setJMSDestination(Destination destination)
	throws javax.jms.JMSException {
    	if((destination instanceof DestinationImpl))
        {
            foreignDestObj = null;
            foreignDest = false;
            hdr.setDestination((DestinationImpl)destination);
        } else
        {
            foreignDestObj = destination;
            foreignDest = true;
        }
    }

    /** 
     * Gets the DeliveryMode value specified for this Message  <p>
     *
     * @return the delivery mode of this message
     *
     * @throws JMSException if the delivery mode is invalid
     */
    public int getJMSDeliveryMode() throws javax.jms.JMSException {
    	
     	if(hdr.getDeliveryMode() <  1 )
    		throw new javax.jms.JMSException("Message: Delivery mode invalid");
    	
    	if(hdr.getDeliveryMode() > 2  )
    		throw new javax.jms.JMSException("Message: Delivery mode invalid");
    	
    	return hdr.getDeliveryMode();

    }

    /** 
     * Sets the DeliveryMode value for this Message  <p>
     *
     * @param deliveryMode The message delivery mode for this message
     *
     * @throws JMSException if the JMS provider fails to set the delivery mode
     */
    public void setJMSDeliveryMode(int deliveryMode)
		throws javax.jms.JMSException{
    	
    	hdr.setDeliveryMode(deliveryMode);
    }
    
    /** 
     * Sets the DeliveryMode value for this Message  
     * <p>
     * @param deliveryMode The message delivery mode for this message
     * @param app Application
     * @throws JMSException if the JMS provider fails to set the delivery mode
     */
    protected void setJMSDeliveryMode(int deliveryMode, boolean app)
		throws javax.jms.JMSException{
    	if (app == true) {
    		setJMSDeliveryMode(deliveryMode);
    	} else {
    		setJMSDeliveryMode(deliveryMode);
    	}
    }
    

    /**
     * Gets an indication of whether this message is being redelivered <p>
     *
     * @return an indication of whether this message is being redelivered
     *
     * @throws JMSException if the JMS provider fails to get the redelivered flag
     */
    public boolean getJMSRedelivered() throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSRedelivered()");
    	
    	return hdr.isRedelivered();
    	
    }

    /**
     * Specifies whether this message is being redelivered <p>
     *
     * @param redelivered an indication of whether this message is being redelivered
     *
     * @throws JMSException if the JMS provider fails to set the redelivered flag
     */
    public void setJMSRedelivered(boolean redelivered)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setJMSRedelivered()");
    	
    	hdr.setRedelivered(redelivered);
    }

    /**
     * Gets the message type identifier supplied by the client at send time <p>
     *
     * @return the message type identifier for the message
     * @throws JMSException if the JMS provider fails to get the message type
     *
     */
    public java.lang.String getJMSType() throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSType()");
    	
    	return hdr.getTypeString();
    	
    }

    /**
     * Sets the message type identifier for this Message <p>
     *
     * @param type the message type identifier to be set for the message
     * @throws JMSException if the JMS provider fails to set the message type
     *
     */
    public void setJMSType(java.lang.String type)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setJMSType()");
    	
    	hdr.setType(type);
    }

    /**
     * Gets the message's expiration value<p>
     *
     * @return the time the message expires
     *
     * @throws JMSException if the expiration value is negative
     *
     */
    public long getJMSExpiration() throws javax.jms.JMSException {
    	
    	if(hdr.getExpiration() < 0)
    	{
    		throw new javax.jms.JMSException("Message: JMSExpiration is incorrect");
    	}
    	
    	return hdr.getExpiration();
    }

    /**
     * Sets the message's expiration value <p>
     *
     * @param expiration the message's expiration time
     * @throws JMSException if the JMS provider fails to set the message expiration
     *
     */
    public void setJMSExpiration(long expiration)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setJMSExpiration()");
    	
    	hdr.setExpiration(expiration);
    }

    /**
     * Gets the message priority level <p>
     *
     * @return the message priority
     * 
     * @throws JMSException if the message priority is invalid
     *
     */
    public int getJMSPriority() throws javax.jms.JMSException {
    	
     	if(hdr.getPriority() < -2 )
    		throw new javax.jms.JMSException("Message: JMSPriority is invalid");
  	  	
  	  	return hdr.getPriority();

    }

    /**
     * Sets the priority level for this message <p>
     *
     * @param priority the message priority
     * 
     * @throws JMSException if the JMS provider fails to set the message priority
     *
     */
    public void setJMSPriority(int priority) throws javax.jms.JMSException {
    	hdr.setPriority(priority);
    }

    /** 
     * Clear out the message properties <p>
     * Will clear all the properties for this specific message
     *
     * @throws JMSException if the JMS provider due to some internal error
     * 
     */
    public void clearProperties() throws javax.jms.JMSException {
        if (Constants.trace)
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".clearProperties()");

        readOnlyProperties = false;
        hdr.reset();
        myChanges++;
	}

    /**
     * Indicates whether or not a property value exists <p>
     *
     * @param name Message property to check for
     *
     * @return true if the header exists for the mesage
     *
     * @throws JMSException if the JMS provider fails to check the property
     *
     */
    public boolean propertyExists(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".propertyExists()");
    	
    	if(jmsKeys.contains(name))
    		return false;
    	
    	if( hdr.checkKnownNames(name) != null)
    		return true;
    	
    	if(hdr.getBaseDictionary() != null)
    	{
    		return hdr.getBaseDictionary().containsKey(name);
    	}
    	
    	
    	return false;
    }

    /**
     * Gets the value of the boolean property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return boolean the boolean value of the property being returned
     *
     * @throws JMSException if the JMS provider fails to get the property
     *
     */
    public boolean getBooleanProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getBooleanProperty()");
    	
    	Object o = hdr.getObject(name);
		convert(o, MessageImpl.type_boolean);
		return convertToBoolean(o);
    }

    /**
     * Gets the value of the byte property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return byte the byte value of the property being returned
     *
     * @throws JMSException if the JMS provider fails to get the property
     *
     */
    public byte getByteProperty(String name)
	throws javax.jms.JMSException {

    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getByteProperty()");
    	
    	Object o = hdr.getObject(name);
		if (o == null)
		{
			throw new NumberFormatException("Cannot convert null to primitive type");
		}
		convert(o, MessageImpl.type_byte);
		return convertToByte(o);
    }

    /**
     * Gets the value of the short property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return short the short value of the property being returned
     * @throws JMSException if the JMS provider fails to get the property
     *
     */
    public short getShortProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getShortProperty()");
    	
    	Object o = hdr.getObject(name);
		if (o == null)
		{
			throw new NumberFormatException("Cannot convert null to primitive type");
		}
		convert(o, MessageImpl.type_short);
		return convertToShort(o);
    }

    /**
     * Gets the value of the int property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return int the int value of the property being returned
     * @throws JMSException if the JMS provider fails to get the property
     *
     */
    public int getIntProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getIntProperty()");
    	
    	Object o = hdr.getObject(name);
		if (o == null)
		{
			throw new NumberFormatException("Cannot convert null to primitive type");
		}
		convert(o, MessageImpl.type_int);
		return convertToInt(o);
    }

    /**
     * Gets the value of the long property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return long the long value of the property being returned
     * @throws JMSException if the JMS provider fails to get the property
     */
    public long getLongProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getLongProperty()");
    	
    	Object o = hdr.getObject(name);
		if (o == null)
		{
			throw new NumberFormatException("Cannot convert null to primitive type");
		}
		convert(o, MessageImpl.type_long);
		return convertToLong(o);
    }

    /**
     * Gets the value of the float property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return float the float value of the property being returned
     * @throws JMSException if the JMS provider fails to get the property
     */
    public float getFloatProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getFloatProperty()");
    	
    	Object o = hdr.getObject(name);
    	convert(o, MessageImpl.type_float);
    	return convertToFloat(o);
    }

    /**
     * Gets the value of the double property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return double the double value of the property being returned
     * @throws JMSException if the JMS provider fails to get the property
     */
    public double getDoubleProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDoubleProperty()");
    	
    	Object o = hdr.getObject(name);
    	convert(o, MessageImpl.type_double);
    	return convertToDouble(o);   
    }

    /**
     * Gets the value of the String property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return String the String value of the property being returned
     *
     * @throws JMSException if the JMS provider fails to get the property
     *
     */
    public java.lang.String getStringProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getStringProperty()");
    	
    	Object o = hdr.getObject(name);
    	if (o == null)
		{
			return null;
		}
		convert(o, MessageImpl.type_string);
		return convertToString(o);
    }

    /** 
     * Gets the value of the Object property with the name supplied by the client <p>
     *
     * @param name the name of the property being accessed
     *
     * @return Object the Object value of the property being returned
     * @throws JMSException if the JMS provider fails to get the property
     *
     */
    public Object getObjectProperty(String name)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getObjectProperty()");
    	
    	return hdr.getObject(name);
    }

    /** 
     * Gets an enumeration of the names of the Message properties <p>
     *
     * @return an enumeration of all the names of property values
     *
     * @throws JMSException if the JMS provider fails to get the enumeration
     *
     */
    public java.util.Enumeration getPropertyNames() throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getPropertyNames()");
    	    	
    	Enumeration x = hdr.getBaseDictionary().getKeysAsStrings();
		Vector v = new Vector();
		while (x.hasMoreElements() == true)
		{
			String key = (String) x.nextElement();
			if (key.startsWith("nrv") == true)
			{
				continue;
			}
			if (key.startsWith("JMS") == true)
			{
				continue;
			}
			if (key.startsWith("JMSX") == true)
			{
				continue;
			}
			if (key.startsWith("nJMS") == true)
			{
				continue;
			}
			v.addElement(key);
		}
		return v.elements();
    }

    /** 
     * Sets a boolean property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the boolean value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setBooleanProperty(java.lang.String name, boolean value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setBooleanProperty()");
    	
    	checkProperty(name);
    	
    	if(name.equals("JMSXGroupID") == true )
    		throw new MessageFormatException("JMSXGroupID should be a string");

		if(name.equals("JMSXGroupSeq") == true )
    		throw new MessageFormatException("JMSXGroupSeq should be a integer");
		
    	hdr.getBaseDictionary().put(name, value);
    }

    /**
     * Sets a byte property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the byte value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setByteProperty(java.lang.String name, byte value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setByteProperty()");
    	
    	checkProperty(name);
    	
    	if(name.equals("JMSXGroupID") == true )
    		throw new MessageFormatException("JMSXGroupID should be a string");
    	
		if(name.equals("JMSXGroupSeq") == true )
    		throw new MessageFormatException("JMSXGroupSeq should be a integer");
		
    	hdr.getBaseDictionary().put(name, value);
    }

    /**
     * Sets a short property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the short value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setShortProperty(java.lang.String name, short value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setShortProperty()");
    	
    	checkProperty(name);
    	
		if(name.equals("JMSXGroupID") == true )
    		throw new MessageFormatException("JMSXGroupID should be a string");
		
		if(name.equals("JMSXGroupSeq") == true )
    		throw new MessageFormatException("JMSXGroupSeq should be a integer");
		
    	hdr.getBaseDictionary().put(name, value);
    }

    /**
     * Sets a int property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the int value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setIntProperty(java.lang.String name, int value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setIntProperty()");
    	
    	checkProperty(name);
    	
    	if(name.equals("JMSXGroupID") == true )
    		throw new MessageFormatException("JMSXGroupID should be a string");

    	if(name.equals("JMSXGroupSeq") == true )
    	{
    		if(value > 0)
    		{
    			myGroupSeq = value; 
    			hdr.getBaseDictionary().put(name, value);
    		}else
    		{
    			throw new JMSException("Invalid JMSXGroupSeq value " + value);
    		}
    	}else
    	{
    		hdr.getBaseDictionary().put(name, value);
    	}
    
    }

    /**
     * Sets a long property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the long value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setLongProperty(java.lang.String name, long value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setLongProperty()");
    	
    	checkProperty(name);
    	
    	if(name.equals("JMSXGroupID") == true )
    		throw new MessageFormatException("JMSXGroupID should be a string");

		if(name.equals("JMSXGroupSeq") == true )
			throw new MessageFormatException("JMSXGroupSeq should be a integer");
		
    	hdr.getBaseDictionary().put(name, value);
    
    }

    /** 
     * Sets a float property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the float value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setFloatProperty(java.lang.String name, float value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setFloatProperty()");
    	
    	checkProperty(name);
    	
    	if(name.equals("JMSXGroupID") == true )
    		throw new MessageFormatException("JMSXGroupID should be a string");
    
		if(name.equals("JMSXGroupSeq") == true )
    		throw new MessageFormatException("JMSXGroupSeq should be a integer");
    	hdr.getBaseDictionary().put(name, value);
    }

    /** 
     * Sets a double property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the double value of the property being set.
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setDoubleProperty(java.lang.String name, double value)
	throws javax.jms.JMSException {
    	
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDoubleProperty()");
    	 	
    	checkProperty(name);
    	
    	if(name.equals("JMSXGroupID") == true )
    		throw new MessageFormatException("JMSXGroupID should be a string");
    	
		if(name.equals("JMSXGroupSeq") == true )
    		throw new MessageFormatException("JMSXGroupSeq should be a integer");
		
    	hdr.getBaseDictionary().put(name, value);
    
    }

    /** 
     * Sets a String property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the String value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setStringProperty(java.lang.String name, String value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setStringProperty()");
    	
    	checkProperty(name);
    	
		if(name.equals("JMSXGroupSeq") == true )
    		throw new MessageFormatException("JMSXGroupSeq should be a integer");
		
    	if (name.equals("JMSXGroupID") == true)
		{
			myGroupID = value;
			hdr.getBaseDictionary().put(name, value);
		}else
		{
			hdr.getBaseDictionary().put(name, value);
		}
    
    }

    /** 
     * Sets a Object property value with the name supplied by the client <p>
     *
     * @param name the name of the property being set
     * @param value the Object value of the property being set.
     *
     * @throws JMSException if the JMS provider fails to set the property
     * @throws MessageNotWriteableException if properties are read-only
     *
     */
    public void setObjectProperty(java.lang.String name, Object value)
	throws javax.jms.JMSException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setObjectProperty()");
    	
    	checkProperty(name);
    	
    	if(name.equals("JMSXGroupID") == true )
    	{
    		if(value instanceof String)
    		{
    			setStringProperty(name, (String)value);
    			return;
    		}
    		throw new MessageFormatException("JMSXGroupID should be a string");
    	}

    	if(name.equals("JMSXGroupSeq") == true )
    	{
    		if(value instanceof Integer)
    		{
    			Integer i = (Integer)value;
    			setIntProperty(name, i.intValue());
    			return;	
    		}else
    		{
    			throw new MessageFormatException("JMSXGroupSeq should be a integer");
    		}
    		
    	}
    			
    	if ((value instanceof Boolean) == true)
		{
			Boolean b = (Boolean) value;
			hdr.getBaseDictionary().put(name, b.booleanValue());
		}	
		else if ((value instanceof Byte) == true)
		{
			Byte b = (Byte) value;
			hdr.getBaseDictionary().put(name, b.byteValue());
		}
		else if ((value instanceof Short) == true)
		{
			Short s = (Short) value;
			hdr.getBaseDictionary().put(name, s.shortValue());
		}
		else if ((value instanceof Float) == true)
		{
			Float f = (Float) value;
			hdr.getBaseDictionary().put(name, f.floatValue());
		}
		else if ((value instanceof Long) == true)
		{
			Long l = (Long) value;
			hdr.getBaseDictionary().put(name, l.longValue());
		}
		else if ((value instanceof Integer) == true)
		{
			Integer i = (Integer) value;
			hdr.getBaseDictionary().put(name, i.intValue());
		}
		else if ((value instanceof Double) == true)
		{
			Double d = (Double) value;
			hdr.getBaseDictionary().put(name, d.doubleValue());
		}
		else if ((value instanceof String) == true)
		{
			String s = (String) value;
			hdr.getBaseDictionary().put(name, s);
		}
		else if ((value instanceof byte[]) == true)
		{
			byte[] buf = (byte[]) value;
			hdr.getBaseDictionary().put(name, buf);
		}else if (value == null)
		{
			hdr.getBaseDictionary().put(name, (String)null);
		}else
		{
			throw new MessageFormatException("Illegal Object type");
		}
    }

    /** 
     * Acknowledges this specific message. <p>
     * Only has an effect when the session uses client acknowledgement.
     * Topic messages are acked on the channel, queue messages are committed
     * on the transactional reader, and the session is then told to
     * acknowledge the outstanding events up to this message.
     *
     * @throws JMSException if the JMS provider fails to acknowledge
     *                      the messages due to some internal error
     * 
     * @throws IllegalStateException if the session is missing or closed,
     *                               or the connection is closed. 
     * 
     */
    public void acknowledge() throws javax.jms.JMSException, javax.jms.IllegalStateException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".acknowledge()");
    	
    	if( mySession == null ) throw new javax.jms.IllegalStateException("Session Null "); 
    	if( mySession.isClosed ) throw new javax.jms.IllegalStateException("Session Closed "); 
    
    	if( mySession.myCon.isClosed ) throw new javax.jms.IllegalStateException("Connection Closed "); 

    	if(mySession.myackmode != Session.CLIENT_ACKNOWLEDGE ) return;
    		synchronized(consumer.inAckLock)
    		{
    			try
    			{
     			consumer.inAck =true;
    			if(consumer.isTopicBased)
    			{
    				if(consumer.synchronous && !(consumer.nci.isAutoAck()))
    				{
    					consumer.nci.ack( evt.getEventID(), consumer.isSharedDurable||consumer.isSerialDurable ,!mySession.myCon.enableSingleSharedDurableAck);
    					consumer.lastAck = consumer.lastEvent.getEventID();
	 					if (consumer.chan[0].getTraceLogger().isTraceEnabled())
					    {
						  consumer.chan[0].getTraceLogger().trace("JMS> Iterator acked event. " + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(evt)  
								                                 + ", sessionId=" + Long.toHexString(consumer.chan[0].getSession().getSessionConnectionId())
								                                 + ", isIndividualAck=" + (consumer.isSharedDurable || consumer.isSerialDurable)
								                                 + ", ackPrevious=" + (!mySession.myCon.enableSingleSharedDurableAck)
							                                      , CLASS_NAME);
					    }

    					
    				}else
    				{
    					evt.ack(mySession.myCon.syncTopicAcks,!mySession.myCon.enableSingleSharedDurableAck );
    					if (consumer.chan[0]!=null && consumer.chan[0].getTraceLogger().isTraceEnabled())
					    {
						    consumer.chan[0].getTraceLogger().trace("JMS> Acked jms message. " + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(evt)  
							                                 + ", sessionId=" + Long.toHexString(consumer.chan[0].getSession().getSessionConnectionId())
							                                 + ", isSynchronous=" + mySession.myCon.syncTopicAcks
							                                 + ", ackPrevious=" + (!mySession.myCon.enableSingleSharedDurableAck)
						                                     , CLASS_NAME);
					    }
    				}
    				
    				consumer.lastCommitEid =  evt.getEventID();
    				mySession.acknowledgeUnAckedTopicEvents(this);
    			}else
    			{
    				if(consumer.nqatr != null)
    				{
    					consumer.nqatr.commit( evt.getEventID(), !mySession.myCon.enableSingleQueueAck);
    					consumer.lastAck = evt.getEventID();
    					consumer.lastRollback = -1;
    					
    					if(consumer.messageQ.getTraceLogger().isTraceEnabled())
    					{
    						consumer.messageQ.getTraceLogger().trace("JMS> Acked event on async transactional reader. " +
    												     ClientEventTraceLoggerContext.addConsumeEventTraceInfo(evt) + ", sessionId=" + Long.toHexString(consumer.messageQ.getSession().getSessionConnectionId()) +
    												     ", ackPrevious=" + (!mySession.myCon.enableSingleSharedDurableAck)
							                             , CLASS_NAME);
    					}

    				}else if(consumer.nqstr != null)
    				{	
    					consumer.nqstr.commit( evt.getEventID(), !mySession.myCon.enableSingleQueueAck);
    					consumer.lastAck = evt.getEventID();
    					
    					if(consumer.messageQ.getTraceLogger().isTraceEnabled())
    					{
    						consumer.messageQ.getTraceLogger().trace("JMS> Acked event on sync transactional reader. " +
												             ClientEventTraceLoggerContext.addConsumeEventTraceInfo(evt) + ", sessionId=" + Long.toHexString(consumer.messageQ.getSession().getSessionConnectionId()) +
												             ", ackPrevious=" + (!mySession.myCon.enableSingleSharedDurableAck)
									                         , CLASS_NAME);
    					}

    				}
    				consumer.lastEvent = evt;
    				mySession.acknowledgeUnAckedQueueEvents(this);
    			}
    		}catch(nSessionNotConnectedException ex)
    		{
    			throw new javax.jms.IllegalStateException(ex.getMessage());
    			
    		}catch(nRequestTimedOutException ex)
    		{
    			throw new javax.jms.IllegalStateException(ex.getMessage());
    			
    		}catch(Exception ex)
    		{
    			throw new JMSException(ex.getMessage());
    		}
    		finally
				{ 
					consumer.inAck =false;
					consumer.inAckLock.notify(); 
				}
    					 			
    		}
    	
    }

    /** 
     * Clear out the message body.
     * Clearing a message's body does not clear its header values or property entries.<p>
     * 
     * <p>After this call the message body is writable again.
     *
     * @throws JMSException if the JMS provider fails to clear
     *                      message due to some internal error
     */
    public void clearBody() throws javax.jms.JMSException, javax.jms.MessageNotWriteableException {
    	if(Constants.trace)
        	Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".clearBody()");
    	
    	try
		{
			if ((isConsumed == true) && (baos != null))
			{
				releaseOutputStream(baos);
				baos = null;
			}
		}
		catch (Exception ex)
		{
		}
		buffer = null;
		
		// Reset the message type to match this message's class
		if( this instanceof MapMessageImpl ) 
			setMtype(MapMessageType);
		else if( this instanceof BytesMessageImpl )
			setMtype(BytesMessageType);
		else if( this instanceof ObjectMessageImpl )
			setMtype(ObjectMessageType);
		else if( this instanceof TextMessageImpl )
			setMtype(TextMessageType);
		else if( this instanceof StreamMessageImpl )
			setMtype(StreamMessageType);
		else	
			setMtype(BaseMessageType);

		readOnly = false;
		myChanges++;
    }
    
	/**
	 * Sets the supplied byte buffer as the message body.
	 * the byte buffer MUST be encoded in the byte format specified by the message type.
	 * i.e : For byte message the data in the buffer must be stored in a fDataOutputStream 
	 * encoding for it to be accessed correctly.
	 * 
	 * @param buffer The byte buffer that is to be the body
	 */
    protected void setBuffer(byte[] buffer)
	{
    	this.buffer = buffer;
	}
    
	/**
	 * Sets the supplied byte buffer as the message body.
	 * the byte buffer MUST be encoded in the byte format specified by the message type.
	 * i.e : For byte message the data in the buffer must be stored in a fDataOutputStream 
	 * encoding for it to be accessed correctly.
	 * 
	 * @param buffer  The byte buffer that is to be the body of the message.
	 * @param start   The offset in the buffer where the body actually starts.
	 */
	protected void setBuffer( byte[] buffer, int start )
	{
		this.buffer = new byte[buffer.length-start];
		System.arraycopy(buffer, start, this.buffer, 0, buffer.length-start);
	}

	/**
	 * The body of a message written through a data stream over baos: while it is writable, what
	 * aOut has written so far (flushed first), else the body held. Marks the message as sent.
	 */
	protected byte[] writtenBody(OutputStream aOut)
	{
		isSent = true;
		if (!readOnly && (aOut != null))
		{
			try
			{
				aOut.flush();
			}
			catch (IOException ex)
			{
			}
			return baos.toByteArray();
		}
		return (buffer == null) ? new byte[0] : buffer;
	}

	/**
	 * Returns the body of the message as a byte array.
	 * 
	 * @return The byte array that is the body of the message.
	 */
	protected byte[] getBuffer()
	{
		// Accessing the body marks the message as sent
		isSent = true;
		if (baos != null)
		{
			return baos.toByteArray();
		}
		
		return buffer;
	}
	
	/**
	 * Converts the MessageImpl object into a suitable nConsumeEvent for 
	 * external use.
	 * 
	 * @return              The nConsumeEvent that represents this MessageImpl.
	 * @throws JMSException If any error occurs during conversion.
	 */
	protected nConsumeEvent convert() throws JMSException
	{
		try
		{
			hdr.setUserID(mySession.myCon.subject);
			hdr.setAppID(mySession.myCon.clientId);
			nEventProperties nc = null;
			if( hdr.baseDictionary != null && hdr.baseDictionary.getSize() > 0 )
			{
				fEventDictionary ed = new fEventDictionary();
				ed.copy( hdr.baseDictionary, true );
				nc = new nEventProperties( ed );
			}else
			{
				nc = hdr.getJMSProperites();
			}
			
			nConsumeEvent ret;

            if ((hdr.hasWritten()) && (nc != null))
			{
				ret = new nConsumeEvent(new nEventProperties(nc,true), getBuffer());
			}
			else
			{
				ret = new nConsumeEvent(nc, getBuffer());
			}

			if (this.getJMSDeliveryMode() == DeliveryMode.PERSISTENT)
			{
				ret.setPersistant(true);
			}
			else
			{
				ret.setPersistant(false);
			}

            ret.setTTL(hdr.getTTL());
			if( hdr.jmsProducer.disableMessageID && hdr.getReplyTo() == null )
				ret.setHeader( hdr.getHeader() );
			else
				ret.setHeader( hdr.getHeader().getClone() );

			isSent = true;

        	return ret;
		} 
		catch (Exception ex)
		{
			JMSException jex = new JMSException("Error while publishing");
			jex.setLinkedException(ex);
			throw jex;
		}		
		
	}
			
	/**
	 * 
	 * Sets the session associated with this message.
	 * 
	 * @param sess The session to be associated with this class.
	 * 
	 */
	protected void setSession(SessionImpl sess)
	{
		this.mySession = sess;
	}
	
	/**
	 * 
	 * Releases all streams associated with this message back to the stream caches.
	 * 
	 */
	protected void releaseStreams()
	{
		if (eos != null)
		{
			releaseEventStream(eos);
		}

		if (this.eis != null)
		{
			releaseOutputStream(this.baos);
			releaseInputStream(this.bais);
			releaseEventStream(this.eis);
		}
	}
	
	/**
	 * Checks whether the specified Object can be converted into the requested data format.
	 * 
	 * @param value  The object that would be converted.
	 * @param type   The type that the object should be converted to.
	 * @return true  If the object can be so converted, false if the object is
	 *               of an unsupported type (including null).
	 * @throws MessageFormatException If the conversion is not allowed.
	 */
	protected boolean convert(Object value, int type) throws MessageFormatException
	{
		if ((value instanceof Boolean) == true)
		{
			switch (type)
			{
				case (type_boolean):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof Byte) == true)
		{
			switch (type)
			{
				case (type_byte):
				case (type_short):
				case (type_int):
				case (type_long):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof Short) == true)
		{
			switch (type)
			{
				case (type_short):
				case (type_int):
				case (type_long):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof Float) == true)
		{
			switch (type)
			{
				case (type_float):
				case (type_double):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof Long) == true)
		{
			switch (type)
			{
				case (type_long):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof Integer) == true)
		{
			switch (type)
			{
				case (type_int):
				case (type_long):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof Double) == true)
		{
			switch (type)
			{
				case (type_double):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof Character) == true)
		{
			switch (type)
			{
				case (type_char):
				case (type_string):
				{
					return true;
				}
			}
		}
		else if ((value instanceof String) == true)
		{
			switch (type)
			{
				case (type_string):
				case (type_boolean):
				case (type_byte):
				case (type_short):
				case (type_int):
				case (type_long):
				case (type_float):
				case (type_double):
				{
					return true;
				}
			}
		}
		else if ((value instanceof byte[]) == true)
		{
			if (type == type_byteArray)
			{
				return true;
			}
		}
		else
		{
			return false;
		}

		throw new MessageFormatException("Illegal Object type conversion");

	}

	/**
	 * Converts a Object to a String type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected String convertToString(Object value)
	{
		if ((value instanceof Boolean) == true)
		{
			return value.toString();
		}
		else if ((value instanceof Byte) == true)
		{
			return value.toString();
		}
		else if ((value instanceof Short) == true)
		{
			return value.toString();
		}
		else if ((value instanceof Float) == true)
		{
			return value.toString();
		}
		else if ((value instanceof Long) == true)
		{
			return value.toString();
		}
		else if ((value instanceof Integer) == true)
		{
			return value.toString();
		}
		else if ((value instanceof Double) == true)
		{
			return value.toString();
		}
		else if ((value instanceof Character) == true)
		{
			return value.toString();
		}
		else if ((value instanceof String) == true)
		{
			return (String) value;
		}
		else if (value instanceof byte[])
		{
			return new String((byte[]) value);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Converts a Object to a Short type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Short convertToShort(Object value)
	{
		if ((value instanceof Short) == true)
		{
			return (Short) value;
		}
		else if ((value instanceof Byte) == true)
		{
			return Short.valueOf(((Byte) value).shortValue());
		}
		else if ((value instanceof Long) == true)
		{
			return Short.valueOf(((Long) value).shortValue());
		}
		else if ((value instanceof Integer) == true)
		{
			return Short.valueOf(((Integer) value).shortValue());
		}
		else if ((value instanceof String) == true)
		{
			return Short.valueOf((String) value);
		}
		else
		{
			return null;
		}

	}

	/**
	 * Converts a Object to an Byte type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Byte convertToByte(Object value)
	{
		if ((value instanceof Short) == true)
		{
			return Byte.valueOf(((Short) value).byteValue());
		}
		else if ((value instanceof Long) == true)
		{
			return Byte.valueOf(((Long) value).byteValue());
		}
		else if ((value instanceof Integer) == true)
		{
			return Byte.valueOf(((Integer) value).byteValue());
		}
		else if ((value instanceof Byte) == true)
		{
			return (Byte) value;
		}
		else if ((value instanceof String) == true)
		{
			return Byte.valueOf((String) value);
		}
		else
		{
			return null;
		}

	}

	/**
	 * Converts a Object to an Integer type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Integer convertToInt(Object value)
	{
		if ((value instanceof Long) == true)
		{
			return Integer.valueOf(((Long) value).intValue());
		}
		else if ((value instanceof Byte) == true)
		{
			return Integer.valueOf(((Byte) value).intValue());
		}
		else if ((value instanceof Short) == true)
		{
			return Integer.valueOf(((Short) value).intValue());
		}
		else if ((value instanceof Integer) == true)
		{
			return (Integer) value;
		}
		else if ((value instanceof String) == true)
		{
			return Integer.valueOf((String) value);
		}
		else
		{
			return null;
		}

	}

	/**
	 * Converts a Object to a Long type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Long convertToLong(Object value) throws MessageFormatException
	{
		if ((value instanceof Long) == true)
		{
			return (Long) value;
		}
		else if ((value instanceof Byte) == true)
		{
			return Long.valueOf(((Byte) value).longValue());
		}
		else if ((value instanceof Integer) == true)
		{
			return Long.valueOf(((Integer) value).longValue());
		}
		else if ((value instanceof Short) == true)
		{
			return Long.valueOf(((Short) value).longValue());
		}
		else if ((value instanceof String) == true)
		{
			return Long.valueOf((String) value);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Converts a Object to a Float type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Float convertToFloat(Object value)
	{
		if ((value instanceof Float) == true)
		{
			return (Float) value;
		}
		else if ((value instanceof Double) == true)
		{
			return Float.valueOf(((Double) value).floatValue());
		}
		else if ((value instanceof String) == true)
		{
			Float f = Float.valueOf((String) value);
			if (f.isNaN() == true)
			{
				throw new NumberFormatException("Value is Not a Number NaN");
			}

			if (f.isInfinite() == true)
			{
				throw new NumberFormatException("Value is infinite");
			}

			return f;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Converts a Object to an Double type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Double convertToDouble(Object value) throws MessageFormatException
	{
		if ((value instanceof Double) == true)
		{
			return (Double) value;
		}
		else if ((value instanceof Float) == true)
		{
			return Double.valueOf(((Float) value).doubleValue());
		}
		else if ((value instanceof String) == true)
		{
			Double d = Double.valueOf((String) value);
			if (d.isNaN() == true)
			{
				throw new NumberFormatException("Value is Not a Number NaN");
			}

			if (d.isInfinite() == true)
			{
				throw new NumberFormatException("Value is infinite");
			}

			return d;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Converts a Object to an Boolean type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Boolean convertToBoolean(Object value)
	{
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		else if ((value instanceof String) == true)
		{
			return Boolean.valueOf((String) value);
		}
		else
		{
			return Boolean.FALSE;
		}
	}

	/**
	 * Converts a Object to an Char type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected Character convertToChar(Object value)
	{
		if ((value instanceof Character) == true)
		{
			return (Character) value;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Converts a Object to an byte[] type.
	 * 
	 * @param value The value to convert.
	 * @return The converted object.
	 */
	protected byte[] convertToByteArray(Object value)
	{
		if ((value instanceof byte[]) == true)
		{
			return (byte[]) value;
		}
		else if ((value instanceof String) == true)
		{
			return ((String) value).getBytes();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Checks that the provide property name is valid.
	 * 
	 * @param s The property to check.
	 * 
	 * @throws JMSException  If the property name is invalid.
	 * @throws MessageNotWriteableException If the properties are read-only.
	 * @throws IllegalArgumentException If the property name is null or empty.
	 */
	protected void checkProperty(String s) throws JMSException, MessageNotWriteableException
	{
		checkProperty(s, false);
	}
	
	/**
	 * Checks that the provide property name is valid. A name that passes is about to be written,
	 * so it counts as a change of the message.
	 * 
	 * @param s The property to check.
	 * @param app If true, the read-only check is skipped.
	 * 
	 * @throws JMSException  If the property name is invalid.
	 * @throws MessageNotWriteableException If the properties are read-only.
	 * @throws IllegalArgumentException If the property name is null or empty.
	 */
	protected void checkProperty(String s, boolean app) throws JMSException, MessageNotWriteableException
	{
		boolean ok = true;
		
		if (readOnlyProperties && !app)
			throw new MessageNotWriteableException("Message is Read Only");
		
		if ((s == null) || (s.equals("")))
		{
			throw new IllegalArgumentException("Invalid property name : "+s);
		}

		boolean allDigits = true;
		boolean invalid = false;
		
		char [] buf = s.toCharArray();
		
		for (int i=0; i<buf.length; i++)
		{
			char cur = buf[i];
			if ((allDigits == true) && (Character.isDigit(cur) == false))
			{
				if ( (i!=0) || ((cur!='+') && (cur!='-')))
				{
					allDigits = false;
				}
			}

			if ((cur == '.') || (cur == '\''))
			{
				invalid = true;
				break;
			}	
		}

		if ((invalid == true) || (allDigits == true) || reservedIdentifiers.contains(s))
		{
			ok = false;
		}
		
		if (ok==false) throw new JMSException("Invalid property name : "+s);
		myChanges++;
	}


	/**
	 * Object input stream used to deserialize Serializable objects. 
	 *
	 */
	private static final class nObjectInputStream extends ObjectInputStream
	{
		public nObjectInputStream(InputStream in) throws IOException
		{
			super(in);
		}

		/**
		 * Resolves the class using the current thread's context class loader,
		 * falling back to the default resolution if that fails.
		 */
		@Override
		public Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		    try {
		        ClassLoader cl= Thread.currentThread().getContextClassLoader();
		        return cl.loadClass(desc.getName());
		    } catch(Exception ex) {
		    }
		    return super.resolveClass(desc);
		}			
	}
	

}

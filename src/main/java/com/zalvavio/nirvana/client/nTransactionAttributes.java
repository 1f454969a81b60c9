package com.zalvavio.nirvana.client;

/**
 * The nTransactionAttributes class is the collection of settings for a 
 * Transaction
 */
public class nTransactionAttributes 
{
	private long myTTL;
	private nAbstractChannel myChannel;
	private nMessageSigner mySigner;
	private long myTimeout;

	/**
	 * Create the attributes using the default time to live.
	 */
	public nTransactionAttributes() {
		super();
		// A transaction cannot be built from these attributes until setChannel is called, because
		// nTransaction reads the channel's session in its constructor.
		myChannel = null;
		myTTL = -2; //Default to the servers time to live
		// 0 means commit or abort is tried once, with no retry.
		myTimeout = 0;
	}
	
	/**
	 * Create the attributes using the server's transaction time to live.
	 * 
	 * @param channel - The channel been published to as part of this transaction
	 * @throws nTransactionException
	 */
	public nTransactionAttributes(nAbstractChannel channel) throws nTransactionException {
		// The server's own TTL always passes the upper bound check.
		this(channel, channel.getSession().getServerTransactionTTL(), null);
	}
	
	/**
	 * Create the attributes.
	 * 
	 * @param channel - The channel been published to as part of this transaction
	 * @param ttl - The time to live of the Transaction in milliseconds.
	 * @throws nTransactionException
	 */
	public nTransactionAttributes(nAbstractChannel channel, long ttl) throws nTransactionException {
		this(channel, ttl, null);
	}

	
	/**
	 * Create the attributes.
	 * 
	 * @param channel - The channel been published to as part of this transaction
	 * @param ttl - The time to live of the Transaction in milliseconds.
	 * @param signer - The message signer to use when validating the session.
	 * @throws nTransactionException
	 */
	public nTransactionAttributes(nAbstractChannel channel, long ttl, nMessageSigner signer) throws nTransactionException {
		this(channel,ttl,signer,0);
	}
	
	/**
	 * Create the attributes
	 * 
	 * @param channel - The channel been published to as part of this transaction
	 * @param ttl - The time to live of the Transaction in milliseconds.
	 * @param signer - The message signer to use when validating the session.
	 * @param timeout - The time to try to commit transaction for
	 * @throws nTransactionException 
	 */
	public nTransactionAttributes(nAbstractChannel channel, long ttl, nMessageSigner signer, long timeout) throws nTransactionException {
		super();
		if (channel == null) 
		{
			throw new nTransactionException("Channel can not be null");
		}
		
		myChannel = channel;
		// The accepted ttl range is -2 up to the server's transaction TTL, inclusive. With a
		// server TTL of 60000, both 60001 and -3 are rejected. setTTL does not repeat this check.
		if (ttl > channel.myChannel.mySession.getServerTransactionTTL() | ttl < -2)
		{
			throw new nTransactionException("The time out specified exceeds the servers",channel.myChannel.mySession.getServerTransactionTTL());
		}
		myTTL = ttl;
		mySigner = signer;
		// Any negative timeout retries without limit, not only -1.
		myTimeout = timeout;
	}

	/**
	 * getChannel returns the channel that this transaction targets as it's recipient
	 * @return  the channel that this target transaction targets as it's recipient
	 *
	 */
	public nAbstractChannel getChannel() 
	{
		return myChannel;
	}
	
	/**
	 * Returns the Time to Live for the transaction.
	 * @return the time in millisecond before the transaction expires on the server.
	 */
	public long getTTL() {
		return myTTL;
	}
	
	/**
	 * setChannel is used to set the channel that this transaction will publish into
	 * @param ch the channel that this transaction will publish into
	 *
	 */
	public void setChannel(nChannel ch) 
	{
		myChannel = ch;
	}
	
	/**
	 * Set the Time to Live for the Transaction.
	 * @param ttl - The time in millisecond before the transaction expires on the server.
	 */
	public void setTTL(long ttl)
	{
		myTTL = ttl;
	}

	/**
	 * getSigner returns the message signer that will be used by this transaction to validate it's publishes
	 * into the channel
	 * @return the message signer that will be used by this transaction to validate it's publishe
	 *
	 */
	public nMessageSigner getSigner() {
		return mySigner;
	}
	
	/**
	 * returns the time in milliseconds where the client will 
	 * continually attempt to commit the transaction to the server if it 
	 * times out or there is a connection issue.  If it is set to 0, the client will not 
	 * attempt to commit it, if it is set to -1 the client will attempt the commit forever.
	 * @return the timeout
	 */
	public long getTimeout() {
		return myTimeout;
	}
	
	/**
	 * sets the time in milliseconds where the client will 
	 * continually attempt to commit the transaction to the server if it 
	 * times out or there is a connection issue.  If it is set to 0, the client will not 
	 * attempt to commit it, if it is set to -1 the client will attempt the commit forever.
	 * @param timeout the timeout to set
	 */
	public void setTimeout(long timeout) {
		this.myTimeout = timeout;
	}
}

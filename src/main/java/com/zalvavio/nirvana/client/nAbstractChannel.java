package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.events.nChangeAttributes;

public class nAbstractChannel {
	protected nChannelImpl myChannel;
	protected xmlHelper pubHelper = null;

	/**
	 * @return the my Session
	 */
	public nSession getSession() {
		return myChannel.mySession;
	}

	/**
	 * Returns the current size of the clients global async processing queue
	 * This size can be used to provide feedback on the clients async processing
	 * performance.
	 * 
	 * @return the current size of the clients global async processing queue
	 */
	public int getQueueSize() {
		return myChannel.getChannelList().getQueueSize();
	}
	
	protected nAbstractChannel(nChannelImpl aChannel) {
		myChannel = aChannel;
	}

	/**
	 * Shares the same nChannelImpl as the source rather than copying it.
	 */
	protected nAbstractChannel(nAbstractChannel aChannel) 
	{
		this( aChannel.myChannel );
	}
	
	protected nChannelImpl getChannel()
	{
		return myChannel;
	}

	/**
	 * The same as getChannel(), under the name newer callers use.
	 */
	protected nChannelImpl getBaseChannel()
	{
		return myChannel;
	}

	protected void setChannel( nChannelImpl aChannel )
	{
		myChannel = aChannel;
	}
	
	/**
	 * @return true if the store this object stands for was deleted on the server, so the object
	 *         can no longer be used and the store must be found again
	 */
	public boolean isStoreObjectInvalid()
	{
		com.zalvavio.nirvana.base.nClientChannelList list = myChannel.getChannelList();
		return list != null && list.isDeleted();
	}

	/**
	 * @return the logger for trace messages about this store
	 */
	public com.zalvavio.nirvana.base.ClientEventTraceLogger getTraceLogger()
	{
		return new com.zalvavio.nirvana.base.ClientEventTraceLogger(nConstants.logger, myChannel.getName());
	}

	/**
	 * @return true if this store is a queue, false for a channel
	 */
	public boolean isQueue()
	{
		return getAttributes().getChannelMode() == nChannelAttributes.QUEUE_MODE;
	}

	/**
	 * @return the session that carries this store's connection to the realm
	 */
	public nSession getConnectionManager()
	{
		return myChannel.mySession;
	}

	/**
	 * @return the attributes of the store (channel or queue)
	 */
	public nChannelAttributes getStoreAttributes()
	{
		return myChannel.getChannelAttributes();
	}

	protected com.zalvavio.nirvana.base.nChannelAttributes getBaseAttributes()
	{
		return myChannel.getBaseChannelAttributes();
	}
	
	private nAbstractChannel() {
	}
	
	protected com.zalvavio.nirvana.base.nChannelAttributes getAttributes()
	{
		return myChannel.getChannelAttributes().myAttributes;
	}
	public void updateProtobufDefinitions(byte[][] definitions) throws nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException,nSessionPausedException 
	{
		// Copies the current attributes, replaces only the protobuf descriptors, and sends the old
		// and new pair as a change request.
		com.zalvavio.nirvana.base.nChannelAttributes newChannelAttributes = new com.zalvavio.nirvana.base.nChannelAttributes( getAttributes() );
		newChannelAttributes.setProtobufDescriptors( definitions );
		nChangeAttributes attributes = new nChangeAttributes( getAttributes(), newChannelAttributes );
		myChannel.mySession.writeEvent(attributes);

        // Local metadata is updated only if writeEvent returns without throwing. Otherwise the
        // local copy keeps the old descriptors.
        myChannel.getChannelAttributes().setMetaData( newChannelAttributes.getMetaData() );

	}
}

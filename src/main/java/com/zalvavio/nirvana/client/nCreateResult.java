package com.zalvavio.nirvana.client;

/**
 * Holds the result of attempting to create a channel or queue.
 *
 */
public class nCreateResult extends nResult
{

	/**
	 * Returns whether or not the creation of the channel was successful or 
	 * not.
	 * 
	 * @return			boolean true if creation successful, otherwise false
	 */
	@Override
    public boolean wasSuccessful()
	{
		return super.wasSuccessful();
	}
	
	/**
	 * Returns an exception for a failed creation.  If no exception has
	 * occurred, then null will be returned.
	 * 
	 * @return			nBaseClientException if failed, otherwise null 
	 */
	@Override
    public nBaseClientException getException()
	{
		return super.getException();
	}
	
	/**
	 * Returns whether the attempt to create the new channel successfully created
	 * a queue or not.
	 * 
	 * @return			boolean true if queue was created, otherwise false
	 * @see				nSession
	 */
	@Override
    public boolean isQueue()
	{
		return super.isQueue();
	}
	
	/**
	 * Returns whether the attempt to create the new store successfully created
	 * a channel or not.
	 * 
	 * @return			boolean true if channel is created, otherwise false
	 * @see				nSession
	 */
	@Override
    public boolean isChannel()
	{
		return super.isChannel();
	}
	
	/**
	 * Returns the newly created channel if one was created, null otherwise.
	 * 
	 * @return			nChannel if channel created, null otherwise 
	 * @see				nSession
	 * @see				nChannel
	 */
	@Override
    public nChannel getChannel()
	{
		return super.getChannel();
	}
	
	/**
	 * Returns the newly created queue if one was created, null otherwise.
	 * 
	 * @return			nQueue if queue created, null otherwise 
	 * @see				nSession
	 * @see				nQueue
	 */
	@Override
    public nQueue getQueue()
	{
		return super.getQueue();
	}
	
	/**
	 * Returns the channel attributes this creation result refers to.
	 * 
	 * @return			nChannelAttributes of the channel or queue
	 * @see				nSession
	 * @see				nChannelAttributes
	 */
	@Override
    public nChannelAttributes getAttributes()
	{
		return super.getAttributes();
	}
	
	protected nCreateResult(nChannelAttributes attr, nChannel store)
	{
		super(attr,store);
	}

	protected nCreateResult(nChannelAttributes attr, nQueue queue)
	{
		super(attr,queue);
	}
	
	protected nCreateResult(nChannelAttributes attr, nBaseClientException ex)
	{
		super(attr,ex);
	}
}

package com.zalvavio.nirvana.client;

/**
 * This class represents the result of an operation for an individual
 * channel or queue: the attributes, the resolved channel or queue, or
 * the exception raised while retrieving it.
 * 
 */
public abstract class nResult
{
	/**
	 * The attributes are always set. Depending on the constructor, at most one of the channel,
	 * queue or exception is also set.
	 */
	protected nChannelAttributes myAttributes;
	protected nChannel myChannel;
	protected nQueue myQueue;
	protected nBaseClientException myException;

	/**
	 * Returns whether or not this result was succesful. If this returns
	 * true then the resource associated with this result was succesfully
	 * retrieved
	 * 
	 * @return true if the resource was succesfully retrieved, otherwise
	 *         false.
	 */
	public boolean wasSuccessful()
	{
		// Success is judged only by the absence of an exception, so an attributes-only result
		// counts as successful while holding neither a channel nor a queue.
		return myException == null;
	}


	/**
	 * Returns an exception that was associated with trying to retrieve
	 * the resources associated with this result. This only returns a valid
	 * exception if the wasSucessful() call also returns false
	 * 
	 * @return an exception
	 */
	public nBaseClientException getException()
	{
		return myException;
	}


	/**
	 * Is this result for a queue
	 * 
	 * @return true if this result is for a queue
	 */
	public boolean isQueue()
	{
		// Both isQueue and isChannel return false for a failed or attributes-only result.
		return myQueue != null;
	}


	/**
	 * Is this result for a channel
	 * 
	 * @return true if this result is for a channel
	 */
	public boolean isChannel()
	{
		return myChannel != null;
	}


	/**
	 * Returns the handle to the channel that this result was interested
	 * in. This call should only be issued once you have determined the type
	 * of object ( by calling isQueue or isChannel )
	 * 
	 * @return the nChannel object
	 */
	public nChannel getChannel()
	{
		return myChannel;
	}


	/**
	 * Returns the handle to the queue that this result was interested in.
	 * This call should only be issued once you have determined the type of
	 * object ( by calling isQueue or isChannel )
	 * 
	 * @return the nQueue object
	 */
	public nQueue getQueue()
	{
		return myQueue;
	}


	/**
	 * Returns the nQueueAttributes/nChannelAttributes structure
	 * 
	 * @return the attributes
	 */
	public nChannelAttributes getAttributes()
	{
		return myAttributes;
	}


	protected nResult(nChannelAttributes anAttr)
	{
		myAttributes = anAttr;
	}


	protected nResult(nChannelAttributes anAttr, nChannel aChannel)
	{
		myChannel = aChannel;
		myAttributes = anAttr;
	}


	protected nResult(nChannelAttributes anAttr, nQueue aQueue)
	{
		myQueue = aQueue;
		myAttributes = anAttr;
	}

	/**
	 * Failure result: it keeps the attributes it was asked about, along with the exception raised.
	 */
	protected nResult(nChannelAttributes anAttr, nBaseClientException e)
	{
		myAttributes = anAttr;
		myException = e;
	}
}

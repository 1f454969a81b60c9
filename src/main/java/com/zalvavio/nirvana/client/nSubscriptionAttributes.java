package com.zalvavio.nirvana.client;

/**
 * nSubscriptionAttributes class is used as a helper class when using the 
 * batch subscription methods by providing a simple way of setting up
 * a number of subscriptions.
 * 
 */
public class nSubscriptionAttributes {

	private String myChannelName;
	private String mySelector;
	private long myEID;
	private nEventListener myCallback;
	private nChannel myChannel;
	private nBaseClientException myException;
	
	/**
	 * Construct an instance of this class.
	 * 
	 * @param channelName
	 *            the name of the channel to subscribe.
	 * @param selector
	 *            the filter string to be used to subscribe with.
	 * @param subId
	 *            the event ID of the subscription to create.
	 * @param listener
	 *            the callback to use for this subscription.
	 * @throws nIllegalArgumentException
	 *            if the channel name is null.
	 */
	public nSubscriptionAttributes(String channelName, String selector, long subId, nEventListener listener)
			throws nIllegalArgumentException 
	{
	    // Only the channel name is required. The selector and listener may be null.
	    if(channelName==null)
	    {
	        throw new nIllegalArgumentException("Channel name cannot be null");
	    }
		this.myEID = subId;
        this.mySelector = selector;
		this.myChannelName = channelName;
        this.myCallback = listener;
	}

	public String getChannelName()
	{
	    return myChannelName;
	}
	
	public String getSelector()
    {
        return mySelector;
    }

    public long getEID()
    {
        return myEID;
    }

    public nEventListener getListener()
    {
        return myCallback;
    }
    
    /**
	 * Method to indicate whether this request has successfully subscribed.
	 * 
	 * @return true if successful, otherwise false
	 */
	public boolean wasSuccessful() 
	{
		// Success depends only on a channel having been set, not on whether an exception was
		// recorded.
		return (myChannel != null);
	}

	/**
	 * If the subscription operation was successful then this method will retrieve the channel objects that can 
	 * now be used for further subscriptions. If the subscription was not successful then this method will return
	 * null.
	 * 
	 * @return the channel subscribed to if successful, null otherwise.
	 */
	public nChannel getChannel() 
	{
		return myChannel;
	}
	
	/**
	 * If the subscription attempt failed then this method will return the Exception the failure was caused by.
	 * If there was no error then this method will return null.
	 * 
	 * @return the Exception the failure was cause by if there was an error, null otherwise.
	 */
	public nBaseClientException getException() 
	{
		return myException;
	}

	/**
	 * Filled in by the batch subscribe call after its attempt. Callers read the result through
	 * getChannel and wasSuccessful.
	 */
	protected void setChannel(nChannel aChannel)
	{
		myChannel = aChannel;
	}
	
	/**
	 * Holds the failure for this entry, so one failed subscription does not abort the rest of the
	 * batch.
	 */
	protected void setException(nBaseClientException aEx)
	{
		myException = aEx;
	}
	
}

package com.zalvavio.nirvana.client;

/**
  * This exception is thrown when a user has attempted to subscribe to a channel
  * they are subscribed to already.  
  */
public class nChannelAlreadySubscribedException extends nBaseClientException
{
	/** Class constructor */
    public nChannelAlreadySubscribedException()
    {
        super("User is already subscribed to this channel", 6, nBaseClientException.nUserAlreadySubscribed);
    } 
	
    /** Class constructor 
     * @param name the Channel that has been subscribed to 
     */
    public nChannelAlreadySubscribedException(String name)
	{
		super("User is already subscribed to this channel:" + name, 6, nBaseClientException.nUserAlreadySubscribed);
	}
}

package com.zalvavio.nirvana.server.interest;

/**
 * If a channel does not exist and we try to access it through the
 * remote interest functionality
 * 
 * 
 *
 */
public class nChannelDoesNotExistException extends Exception
{
	private String channelName;
	

	/**
	 * The channel name is kept for callers. The exception message is left unset.
	 */
	public nChannelDoesNotExistException(String chanName)
	{
		super();
		channelName = chanName;
	}

	public String getChannelName()
	{
		return channelName;
	}
	
}

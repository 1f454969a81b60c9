package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;

/**
 * Batches several channel deletions into one event with id 38. The element array is handled by
 * nBaseBatchedChannel.
 */
public class nDeleteChannels extends nBaseBatchedChannel
{
	/**
	 * Defines the per class version string
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.2 $";

	public nEvent createInstance()
	{
		return new nDeleteChannels();
	}

	/**
	 * Create a new batched delete channels event
	 */
	public nDeleteChannels()
	{
	}

	/**
	 * Creates a new batched delete channels event
	 * 
	 * @param aChannels
	 *            the channels to delete
	 */
	public nDeleteChannels(nDeleteChannel[] aChannels)
	{
		super(nEventFactory.DEL_CHANNELS);
		setRequestAttributes(aChannels);
	}

	/**
	 * Returns an array of nDeleteChannel of the given size
	 * 
	 * @param aSize
	 *            size of the array to return
	 * @return an array of nDeleteChannel the length required
	 */
	public fExternalable[] getRequestAttributes(int aSize)
	{
		// Supplies the typed array for a batch of the given size.
		return new nDeleteChannel[aSize];
	}

	/**
	 * Returns a object of the correct class
	 * 
	 * @return an object of the correct class
	 */
	public fExternalable getRequestAttribute()
	{
		// Supplies blank elements for the batch. These are always plain nDeleteChannel, whatever
		// subclass was passed to the constructor.
		return new nDeleteChannel();
	}
}

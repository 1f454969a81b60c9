package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nGetDetails;

/**
 * A snapshot of a queue as the server reported it: readers, events held, their total size and
 * the times of the first and last event.
 */
public class nQueueDetails
{
	private final int myNoOfReaders;
	private final int myNoOfEvents;
	private final long myTotalMemorySize;
	private final long myFirstEventTime;
	private final long myLastEventTime;

	protected nQueueDetails(nGetDetails aDetails)
	{
		myNoOfReaders = aDetails.getNoOfReaders();
		myNoOfEvents = aDetails.getNoOfEvents();
		myTotalMemorySize = aDetails.getTotalMemorySize();
		myFirstEventTime = aDetails.getFirstEventTime();
		myLastEventTime = aDetails.getLastEventTime();
	}

	/**
	 * @return the number of readers on the queue
	 */
	public int getNoOfReaders()
	{
		return myNoOfReaders;
	}

	/**
	 * @return the number of events on the queue
	 */
	public int getNoOfEvents()
	{
		return myNoOfEvents;
	}

	/**
	 * @return the total size in bytes of the events on the queue
	 */
	public long getTotalMemorySize()
	{
		return myTotalMemorySize;
	}

	/**
	 * @return the time the oldest event on the queue was published
	 */
	public long getFirstEventTime()
	{
		return myFirstEventTime;
	}

	/**
	 * @return the time the newest event on the queue was published
	 */
	public long getLastEventTime()
	{
		return myLastEventTime;
	}
}

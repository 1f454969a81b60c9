package com.zalvavio.nirvana.client;

/**
 * How a data group conflates the events published to it: at most one event per interval is
 * delivered, and the events in between are either dropped or merged into it.
 */
public class nConflationAttributes
{
	/** Events published within the interval are dropped; the latest one is delivered */
	public static final int sDropEvents = 0;
	/** Events published within the interval are merged into the one delivered */
	public static final int sMergeEvents = 1;

	private int myAction = sDropEvents;
	private long myInterval;

	/**
	 * @param anInterval the conflation interval in milliseconds
	 */
	public nConflationAttributes(long anInterval)
	{
		myInterval = anInterval;
	}

	/**
	 * @param anAction sDropEvents or sMergeEvents
	 * @param anInterval the conflation interval in milliseconds
	 * @throws nIllegalArgumentException if the action is not one of the two
	 */
	public nConflationAttributes(int anAction, long anInterval) throws nIllegalArgumentException
	{
		this(anInterval);
		setAction(anAction);
	}

	public int getAction()
	{
		return myAction;
	}

	/**
	 * @param anAction sDropEvents or sMergeEvents
	 * @throws nIllegalArgumentException if the action is not one of the two
	 */
	public void setAction(int anAction) throws nIllegalArgumentException
	{
		if (anAction != sDropEvents && anAction != sMergeEvents)
		{
			throw new nIllegalArgumentException("Invalid conflation action " + anAction);
		}
		myAction = anAction;
	}

	public long getInterval()
	{
		return myInterval;
	}
}

package com.zalvavio.nirvana.client;

/**
 * Keeps the position of a browse through a queue (nQueueReader.peek): where the next peek starts,
 * how many events one peek returns, the selector, and whether the last peek found more events.
 * Each peek moves the position on, so peeking again with the same context returns the next window.
 */
public class nQueuePeekContext
{
	private int myIndex = 0;
	private int myWindowSize = 0;
	private boolean hasMore = true;
	private String mySelector;

	/**
	 * A context starting at the head of the queue; the server chooses the window (at most 100).
	 */
	public nQueuePeekContext()
	{
	}

	/**
	 * @param aWindowSize the number of events one peek returns; 0 or less lets the server choose
	 */
	public nQueuePeekContext(int aWindowSize)
	{
		myWindowSize = aWindowSize;
	}

	/**
	 * @param aWindowSize the number of events one peek returns; 0 or less lets the server choose
	 * @param aSelector only events matching it are returned
	 */
	public nQueuePeekContext(int aWindowSize, String aSelector)
	{
		myWindowSize = aWindowSize;
		mySelector = aSelector;
	}

	public int getIndex()
	{
		return myIndex;
	}

	protected void setIndex(int anIndex)
	{
		myIndex = anIndex;
	}

	public int getWindowSize()
	{
		return myWindowSize;
	}

	protected void setWindowSize(int aWindowSize)
	{
		myWindowSize = aWindowSize;
	}

	/**
	 * @return true until a peek finds no more events after the window it returned
	 */
	public boolean hasMore()
	{
		return hasMore;
	}

	protected void setHasMore(boolean more)
	{
		hasMore = more;
	}

	public String getSelector()
	{
		return mySelector;
	}

	/**
	 * Starts the browse again from the head of the queue.
	 */
	public void reset()
	{
		myIndex = 0;
		hasMore = true;
	}
}

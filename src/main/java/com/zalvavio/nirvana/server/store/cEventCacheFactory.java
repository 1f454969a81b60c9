/*
 * Builds a fixed pool of sixteen cache creators once, in the static initializer, and hands them
 * out round-robin, so concurrent callers spread over creators whose synchronized createCache
 * serializes each one's use.
 */
package com.zalvavio.nirvana.server.store;

/**
 * cEventCacheFactory managed a set of cEventCacheCreators.
 */
public class cEventCacheFactory
{
	private static int sMyCreatorSize;
	private static cEventCacheFactory myInstance;
	private cEventCacheCreator[] myCreators;
	private int myCurrentIdx;
	
	static {
		//number of creators to use
		sMyCreatorSize = 16;
		myInstance = new cEventCacheFactory(sMyCreatorSize);
	}

	public static cEventCacheCreator allocateCacheCreator()
	{
		return myInstance.allocate();
	}

	private cEventCacheFactory(int num)
	{
		myCreators = new cEventCacheCreator[num];

		for (int i = 0; i < myCreators.length; i++)
		{
			myCreators[i] = new cEventCacheCreator();
		}
		myCurrentIdx = 0;
	}

	protected synchronized cEventCacheCreator allocate()
	{
		// The index is advanced before the read, so with 16 creators the returned slots run 1, 2,
		// …, 15, 0, 1. Slot 0 is first returned on the sixteenth call.
		myCurrentIdx++;
		if (myCurrentIdx == myCreators.length)
		{
			myCurrentIdx = 0;
		}

		return myCreators[myCurrentIdx];
	}

 }

package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;

/**
 * Batched request to make several channels at once.
 */
public class nMakeChannels extends nBaseBatchedChannel {
	/**
	 * The version id and build information for this file
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.2 $";
/**
 * Creates a new, empty nMakeChannels.
 */
public nEvent createInstance()
{ return new nMakeChannels(); };

/**
 * nMakeChannels constructor.
 */
public nMakeChannels() { super();}

/**
 * nMakeChannels constructor.
 * @param theData nMakeChannel[]
 */
public nMakeChannels(nMakeChannel[] theData)
{
	super(nEventFactory.ADD_CHANNELS);
	setRequestAttributes(theData);
}

/**
 * Element type for the batched array is nMakeChannel, matching the type accepted by the
 * constructor.
 */
public fExternalable[] getRequestAttributes(int arrSz)
{ return new nMakeChannel[arrSz]; };

/**
 * Returns a new nMakeChannel on every call, so no two entries share an instance.
 */
public fExternalable getRequestAttribute()
{ return new nMakeChannel(); };
}

/*
 * Batches several nMakeChannel requests into one event with id 37. The two factory overrides
 * supply an nMakeChannel array of a requested size and blank nMakeChannel elements to be filled.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;

public class nMakeChannels extends nBaseBatchedChannel
{
	public nMakeChannels()
	{

	}

	public nMakeChannels(nMakeChannel[] channels)
	{
		super(37);

		setRequestAttributes(channels);
	}

	@Override
	public nEvent createInstance()
	{
		return new nMakeChannels();
	}

	@Override
	public fExternalable[] getRequestAttributes(int size)
	{
		return new nMakeChannel[size];
	}

	@Override
	public fExternalable getRequestAttribute()
	{
		return new nMakeChannel();
	}

}

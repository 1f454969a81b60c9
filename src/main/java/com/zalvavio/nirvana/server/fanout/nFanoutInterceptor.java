package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.nirvana.base.events.nPublished;

/**
 * 
 * This is a call back that is registered so that a subsystem can intercept
 * a publish and do something with it.
 * 
 */
public interface nFanoutInterceptor
{
	/**
	 * This method is called for events published on channels.
	 * 
	 * @param anEvent the published event
	 * @return the number of elements on the fanout (can be 0 if subsystem doesn't care)
	 */
	public int write(nPublished anEvent);

}

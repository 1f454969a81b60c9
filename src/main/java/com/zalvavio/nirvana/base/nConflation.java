package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

/**
 * Conflates the events published to a data group, delivering at most one per interval.
 */
public interface nConflation
{
	public void publish(nPublished event);

	public void publish(nPublished[] events);

	/**
	 * @return the conflation interval in milliseconds
	 */
	public long getInterval();

	public void close();
}

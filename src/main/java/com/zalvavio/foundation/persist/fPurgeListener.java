package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * fOffHeapManager decodes purged events only when a listener or an interested index exists.
 */
public interface fPurgeListener
{
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.5 $"; //$NON-NLS-1$
	/**
	* Called when an event is purged from the channel.
	* @param _evt - The event purged.
	*/
	public void purgedEvent(fBaseEvent _evt, boolean autoRemove);
}

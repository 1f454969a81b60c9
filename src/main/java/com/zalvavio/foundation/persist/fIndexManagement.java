package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Interface implemented by an external index management class that needs
 * to be informed of event add/delete operations.
 *
 */
public interface fIndexManagement
{
	/** CVS version of this class */
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";

	/**
	 * Adds an event to the index management class.
	 * @param em The event manager adding the event
	 * @param anEvent The event that is being added.
	 */
	public void add(fEventManager em, fBaseEvent anEvent);
	
	/**
	 * Deletes an event from the index management class.
	 * @param em The event manager deleting the event
	 * @param anEvent The event that is being deleted
	 */
	public void del(fEventManager em, fBaseEvent anEvent);
	
	/**
	 * Destroy the index manager.
	 */
	public void destroy();

	/**
	 * Determine if there is any interest in this index, when this function
	 * returns false any calls to add() or del() will be ignored.
	 * @return True if this index is still used and False if it should be destroyed
	 */
	public boolean hasInterest();
}

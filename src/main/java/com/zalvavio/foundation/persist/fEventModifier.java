package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Given to a store maintenance pass: each event rewritten to the new store file first goes through
 * modify, and the event returned is the one written.
 */
public interface fEventModifier
{
	/**
	 * Change an event while it is copied during maintenance
	 * @param anEvent the event read from the old store
	 * @return the event to write to the new store
	 */
	public fBaseEvent modify(fBaseEvent anEvent);
}

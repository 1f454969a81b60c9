package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * An operation that works out a value for a rule from an event, rather than reading it from the
 * event's dictionary.
 */
public interface fOperation
{
	/**
	 * @param anIdentifier The event identifier, may be null
	 * @param anEventDictionary The event dictionary, may be null
	 * @param anEventData The event data, may be null
	 * @return the value of the operation for this event
	 */
	public Object getValue(String anIdentifier, fEventDictionary anEventDictionary, byte[] anEventData);
}

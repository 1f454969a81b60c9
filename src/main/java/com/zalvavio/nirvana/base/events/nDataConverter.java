package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * Gives the properties of an event whose data is in another form (for example a protobuf
 * message) as a dictionary, so selectors can be applied to it.
 */
public interface nDataConverter
{
	/**
	 * @param aDictionary the event's own dictionary, returned when the data cannot be converted
	 * @return the dictionary to filter the event with
	 */
	public fEventDictionary getDictionary(fEventDictionary aDictionary);
}

package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.client.nEventProperties;

/**
 * Event properties that also give the provider the dictionary underneath, so that a map message
 * can write its map into its body and message headers can share received properties.
 */
class nJmsEventProperties extends nEventProperties
{
	nJmsEventProperties()
	{
		super();
	}

	/**
	 * Wraps the dictionary as is, with no copy.
	 */
	nJmsEventProperties(fEventDictionary aDictionary)
	{
		super(aDictionary);
	}

	/**
	 * @param aDeepCopy false to share the dictionary of the given properties, true to copy it
	 */
	nJmsEventProperties(nEventProperties aProperties, boolean aDeepCopy)
	{
		super(aProperties, aDeepCopy);
	}

	/**
	 * @return the dictionary holding the values
	 */
	fEventDictionary getLowerDictionary()
	{
		return myDictionary;
	}
}

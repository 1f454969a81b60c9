package com.zalvavio.foundation.base;

/**
 * Supplies values for keys that an fEventDictionary does not hold.
 */
public interface fMissingKeyHandler
{
	/**
	 * @param aKey the key that was not found
	 * @return the value to use, or null
	 */
	Object getObjectFromString(String aKey);

	/**
	 * @param aKey the key, as bytes, that was not found
	 * @return the value to use, or null
	 */
	Object getObjectFromBytes(byte[] aKey);
}

package com.zalvavio.nirvana.client;

/**
 * Told when a value of an nEventProperties is put or removed.
 */
public interface nEventPropertyChangeListener
{
	/**
	 * @param key the key put
	 * @param newValue the value put
	 * @param oldValue the value held before, or null
	 */
	public void added(String key, Object newValue, Object oldValue);

	/**
	 * @param key the key removed
	 */
	public void deleted(String key);
}

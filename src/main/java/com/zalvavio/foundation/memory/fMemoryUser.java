package com.zalvavio.foundation.memory;

/**
 * Something that holds memory it can give back. Registered with fMemoryManager, it is asked to
 * release memory when free memory runs low.
 */
public interface fMemoryUser
{
	/**
	 * Releases what memory can be released
	 *
	 * @param aForce true to release everything possible, false for only what is marked to be freed
	 * @return the amount released, where the user counts it
	 */
	public int releaseMemory(boolean aForce);

	/**
	 * @return the memory held, in bytes
	 */
	public long getUsage();

	/**
	 * @return a name for log messages
	 */
	public String getName();
}

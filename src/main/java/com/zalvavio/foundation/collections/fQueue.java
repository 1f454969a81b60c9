package com.zalvavio.foundation.collections;

/**
 * A simple Queue interface allowing a queue structure to be implemented
 * 
 * @param <T> The objects type
 */
public interface fQueue<T>
{
	/**
	 * Version marker string shared as a constant by every implementing class.
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";

	/**
	 * Puts the item into the queue
	 * @param b The item to put in
	 */
	public void put(T b);

	/**
	 * Retrieves the top item and removes it
	 * @return the top item
	 */
	public T pop();

	/**
	 * Returns the top item
	 * @return the top item
	 */
	public T top();

	/**
	 * Returns the size of the queue
	 * @return the size of the queue
	 */
	public int size();

}

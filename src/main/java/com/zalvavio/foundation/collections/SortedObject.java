package com.zalvavio.foundation.collections;

/**
 * Interface that includes the implemented methods which are used in a
 * SortedVector list.
 * <p>
 */
public interface SortedObject {
	/**
	 * This returns the current class version
	 */
	static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";

	/**
	 * This method will return true if the SortedObject is less than the
	 * supplied long value.
	 * <p>
	 * 
	 * @param aCompare
	 *            the variable to compare to locate the position within the
	 *            Sorted Vector List.
	 * 
	 * @return boolean True or False
	 */
	public boolean lessThan(long aCompare);

	/**
	 * This method will return true if the SortedObject is equal to the supplied
	 * long value.
	 * <p>
	 * 
	 * @param aCompare
	 *            the variable to compare to locate the position within the
	 *            Sorted Vector List.
	 * 
	 * @return boolean True or False
	 */
	public boolean equals(long aCompare);

	/**
	 * This method will return true if the SortedObject is less than the
	 * supplied Object value.
	 * <p>
	 * 
	 * @param aCompare
	 *            the variable to compare to locate the position within the
	 *            Sorted Vector List.
	 * 
	 * @return boolean True or False
	 */
	public boolean lessThan(Object aCompare);

	/**
	 * This method will return true if the SortedObject matches the supplied Object value. Objects
	 * that also match on a key (a name, an id) override it.
	 * 
	 * @param aCompare
	 *            the variable to compare against
	 * 
	 * @return boolean True or False
	 */
	public default boolean isMatch(Object aCompare) {
		return equals(aCompare);
	}
}

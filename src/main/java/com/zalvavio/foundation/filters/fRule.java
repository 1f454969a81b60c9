package com.zalvavio.foundation.filters;

/**
 * Base Rule interface. All base rules must be able to compare.
 */
public interface fRule
{
    /**
     * Version of this class
     */
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.5 $";

	/**
	 * Determine if two rules are identical.
	 * @param anEventRule Rule to compare to
	 * @return true if the Rule are the same, otherwise false
	 */
	boolean compareTo(fRule anEventRule);

	/**
	 * aLevel is the nesting depth, which implementations use for indentation in composite output.
	 */
	public String toString(int aLevel);
}

package com.zalvavio.foundation;

/**
 * Something that can check its own state and describe a problem it finds.
 */
public interface Analyzable
{
	/**
	 * @return a description of the problem found, or null when all is well
	 */
	String analyze();
}

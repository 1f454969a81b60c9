package com.zalvavio.foundation.base;

/**
 * An item that carries a priority.
 */
public interface fPrioritized
{
	/**
	 * @return the priority, 0 to 9 for events
	 */
	int getPriority();
}

package com.zalvavio.foundation.base;

/**
 * Told when the object it is attached to has changed.
 */
public interface fChangeNotifiable
{
	/**
	 * Called after the attached object changed
	 */
	void hasChanged();
}

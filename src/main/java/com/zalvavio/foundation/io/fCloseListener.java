package com.zalvavio.foundation.io;

/**
 * Told when the connection it was added to has closed.
 */
public interface fCloseListener
{
	void closed();
}

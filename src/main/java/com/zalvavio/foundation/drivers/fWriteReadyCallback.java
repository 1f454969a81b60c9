package com.zalvavio.foundation.drivers;

/**
 * Told by an fNIOOutputStream when everything handed to the socket has been written, so more
 * can be written.
 */
public interface fWriteReadyCallback
{
	public void writeReady();
}

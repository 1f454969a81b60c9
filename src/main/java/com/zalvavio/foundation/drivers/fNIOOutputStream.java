package com.zalvavio.foundation.drivers;

/**
 * An output stream whose writes complete asynchronously. isWriting is true while buffers are
 * still on their way to the socket; the registered callback hears when they are all written.
 */
public interface fNIOOutputStream
{
	public void registerCallback(fWriteReadyCallback aCallback);

	public boolean isWriting();

	/**
	 * Number of buffers sent but not yet written plus those queued.
	 */
	public int getBufferSize();

	public void waitForFlush(long aTimeout);
}

package com.zalvavio.foundation.drivers.jdk;

import java.nio.ByteBuffer;

/**
 * A pool of network ByteBuffers of one size.
 */
public interface fBufferManagement
{
	public int getBufferSize();

	/**
	 * @return a pooled or new buffer
	 */
	public ByteBuffer allocate();

	/**
	 * Gives a buffer back to the pool.
	 */
	public void release(ByteBuffer aBuffer);

	public long buffersCreated();

	public long buffersReused();

	public void setBufferCount(int aValue);

	public void setBufferSize(int aValue);

	public void close();
}

package com.zalvavio.foundation.drivers.multicast.client;

/**
 * Told when a receiver's buffers have caught up with the stream, or must start over.
 */
public interface fBufferSynchronisation
{
	public void buffersInSync();

	public void reset();
}

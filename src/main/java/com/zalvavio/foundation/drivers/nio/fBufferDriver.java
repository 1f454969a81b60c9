package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fCircularQueue;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A driver that moves ByteBuffers to and from its channel: the buffered streams of an NIO
 * driver work through it.
 */
public interface fBufferDriver
{
	/**
	 * Sends a queue of ByteBuffers.
	 * @param isDataPacket true for a synchronous send (no write-ready callback is waiting)
	 */
	public void write(fCircularQueue aQueue, boolean isDataPacket) throws IOException;

	public void write(ByteBuffer aBuffer, boolean isDataPacket) throws IOException;

	/**
	 * Reads what the channel has without blocking.
	 * @return the bytes read, 0 if none are waiting, -1 at end of stream
	 */
	public int read(ByteBuffer aBuffer) throws IOException;

	public void setLastRead();

	public void setLastWrite();

	public void updateSent(int aNoOfBytes);

	public void updateReceived(int aNoOfBytes);

	public boolean isClosed();

	public void close() throws IOException, fException;
}

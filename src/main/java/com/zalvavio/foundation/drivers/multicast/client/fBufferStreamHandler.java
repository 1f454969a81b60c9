package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.multicast.fBuffer;

import java.io.InputStream;

/**
 * Takes the packets of a stream in order and makes their bytes readable.
 */
public interface fBufferStreamHandler
{
	public void push(fBuffer aBuffer);

	/**
	 * @return the number of byte arrays waiting to be read
	 */
	public int getBufferSize();

	/**
	 * Too many packets are waiting; the stream must start over.
	 */
	public void bufferOverRun();

	public InputStream getInputStream();

	public void changeEncodingKey(long aChangeAt, byte[] aNewKey, byte[] aCookie);

	public void close();
}

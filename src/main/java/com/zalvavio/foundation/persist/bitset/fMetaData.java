package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A fixed size record kept by a fLongOrderedQueue for each value it holds.
 */
public interface fMetaData
{
	/**
	 * @return a new record of the same kind, with default contents
	 */
	public fMetaData instance();

	/**
	 * @return the size of the record in bytes; 0 for queues keeping no records
	 */
	public int size();

	/**
	 * Read the record from the buffer's position
	 */
	public void load(ByteBuffer aBuffer) throws IOException;

	/**
	 * Write the record at the buffer's position
	 */
	public void save(ByteBuffer aBuffer) throws IOException;

	/**
	 * Write the record to a stream
	 */
	public void write(fEventOutputStream aOutputStream) throws IOException;

	/**
	 * Read the record from a stream
	 */
	public void read(fEventInputStream aInputStream) throws IOException;
}

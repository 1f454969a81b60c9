package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The record of a queue that keeps no records: it has no size and nothing to read or write.
 */
public class NullMetaData implements fMetaData
{
	public fMetaData instance()
	{
		return this;
	}

	public int size()
	{
		return 0;
	}

	public void load(ByteBuffer aBuffer) throws IOException
	{
	}

	public void save(ByteBuffer aBuffer) throws IOException
	{
	}

	public void write(fEventOutputStream aOutputStream) throws IOException
	{
	}

	public void read(fEventInputStream aInputStream) throws IOException
	{
	}
}

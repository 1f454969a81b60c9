/*
 * Fulfils the buffer management contract without pooling anything: allocate returns null, the size
 * and both counters report zero, and release, close and the setters do nothing.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.nio.ByteBuffer;

/**
 * Basic ByteBuffer pool manager
 */
public class fDefaultBufferManager implements fBufferManagement 
{

	public int getBufferSize() 
	{
		return 0;
	}

	public ByteBuffer allocate() 
	{
		return null;
	}

	public void release(ByteBuffer b) 
	{
		
	}

	public long buffersCreated() 
	{
		return 0;
	}

	public long buffersReused() 
	{
		return 0;
	}

	public void setBufferCount(int aValue) 
	{
		
	}

	public void close() 
	{
		
	}

	public void setBufferSize(int aValue) 
	{
		
	}
	
	

}

package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Maps regions of files into memory and unmaps them again, keeping count of the mappings of each
 * file so that a file can be checked for mappings left open before it is truncated or deleted.
 * Unmapping releases the memory at once rather than when the buffer is collected; the buffer
 * must not be used afterwards.
 */
public final class fMappedMemoryManager
{
	private static final fMappedMemoryManager sInstance = new fMappedMemoryManager();

	/**
	 * Open mappings by file name, each buffer with the region it maps
	 */
	private final Map<String, IdentityHashMap<MappedByteBuffer, String>> myMappings = new HashMap<String, IdentityHashMap<MappedByteBuffer, String>>();

	private Object myUnsafe;
	private Method myInvokeCleaner;

	private fMappedMemoryManager()
	{
		try
		{
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field field = unsafeClass.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			myUnsafe = field.get(null);
			myInvokeCleaner = unsafeClass.getMethod("invokeCleaner", java.nio.ByteBuffer.class);
		}
		catch (Throwable t)
		{
			// Without it buffers are released when they are collected.
			myInvokeCleaner = null;
		}
	}

	public static fMappedMemoryManager getInstance()
	{
		return sInstance;
	}

	/**
	 * Maps aLength bytes of the file from its start, read-write
	 */
	public MappedByteBuffer map(String aName, RandomAccessFile aFile, int aLength) throws IOException
	{
		return map(aName, aFile, 0, aLength);
	}

	/**
	 * Maps aLength bytes of the file from aPosition, read-write. The file grows if it is shorter.
	 */
	public MappedByteBuffer map(String aName, RandomAccessFile aFile, long aPosition, int aLength) throws IOException
	{
		MappedByteBuffer buffer = aFile.getChannel().map(FileChannel.MapMode.READ_WRITE, aPosition, aLength);
		synchronized (myMappings)
		{
			IdentityHashMap<MappedByteBuffer, String> fileMappings = myMappings.get(aName);
			if (fileMappings == null)
			{
				fileMappings = new IdentityHashMap<MappedByteBuffer, String>();
				myMappings.put(aName, fileMappings);
			}
			fileMappings.put(buffer, aPosition + "+" + aLength);
		}
		return buffer;
	}

	/**
	 * Releases a mapping made by map. A null buffer is ignored.
	 */
	public void unmap(String aName, RandomAccessFile aFile, MappedByteBuffer aBuffer)
	{
		if (aBuffer == null)
		{
			return;
		}
		boolean known;
		synchronized (myMappings)
		{
			IdentityHashMap<MappedByteBuffer, String> fileMappings = myMappings.get(aName);
			known = fileMappings != null && fileMappings.remove(aBuffer) != null;
			if (fileMappings != null && fileMappings.isEmpty())
			{
				myMappings.remove(aName);
			}
		}
		// A buffer unmapped twice would free the memory twice, so only known mappings are released.
		if (known && myInvokeCleaner != null)
		{
			try
			{
				myInvokeCleaner.invoke(myUnsafe, aBuffer);
			}
			catch (Throwable t)
			{
				fLogger.println(fLogger.sFailure, t);
			}
		}
	}

	/**
	 * @return true while the file has mappings not yet released
	 */
	public boolean isMapped(String aName)
	{
		synchronized (myMappings)
		{
			return myMappings.containsKey(aName);
		}
	}

	/**
	 * Logs the mappings of the file not yet released
	 */
	public void report(String aName)
	{
		StringBuilder sb = new StringBuilder("MappedMemoryManager: ").append(aName).append(" still has mapped regions:");
		synchronized (myMappings)
		{
			IdentityHashMap<MappedByteBuffer, String> fileMappings = myMappings.get(aName);
			if (fileMappings == null)
			{
				return;
			}
			for (String region : fileMappings.values())
			{
				sb.append(' ').append(region);
			}
		}
		fLogger.println(sb.toString());
	}
}

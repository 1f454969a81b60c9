/*
 * Wraps another nDataStream and counts how many mappings share it. Every overridden accessor,
 * lifecycle call and serialisation call forwards to the wrapped stream, so state set through this
 * object lands on that stream. The count starts at 1 when the wrapper is created. For example, one
 * increment gives 2, and two decrements then give 0.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nMappedStream extends nDataStream
{
	private final nDataStream myStream;
	/**
	 * A short with no bounds check, so repeated decrements can go below zero.
	 */
	private short myMapCount;
	
	public nMappedStream(nDataStream stream)
	{
		myStream = stream;
		myMapCount = 1;
	}
	public short incrementMapCount()
	{
		myMapCount++;
		return myMapCount;
	}
	public short decrementMapCount()
	{
		myMapCount--;
		return myMapCount;
	}
	public short getMyMapCount()
	{
		return myMapCount;
	}
	public nDataStream getStream()
	{
		return myStream;
	}
	/**
	 * Closes the shared wrapped stream itself, regardless of the current map count.
	 */
	public void close()
	{
		myStream.close();
	}
	public void setAdmin(boolean b)
	{
		myStream.setAdmin(b);
	}
	public boolean isAdmin()
	{
		return myStream.isAdmin();
	}
	public String getRealmName()
	{
		return myStream.getRealmName();
	}
	public void setRealmName(String name)
	{
		myStream.setRealmName(name);
	}
	public void incrementUsage()
	{
		myStream.incrementUsage();
	}
	public void decrementUsage()
	{
		myStream.decrementUsage();
	}
	public boolean isInSync()
	{
		return myStream.isInSync();
	}
	public void setInSync(boolean insync)
	{
		myStream.setInSync(insync);
	}
	public String getName()
	{
		return myStream.getName();
	}
	public String getSubject()
	{
		return myStream.getSubject();
	}
	public long getLastMsg()
	{
		return myStream.getLastMsg();
	}
	public void setLastMsg(long lastMsg)
	{
		myStream.setLastMsg(lastMsg);
	}
	public Object getUserObject()
	{
		return myStream.getUserObject();
	}
	public void setUserObject(Object object)
	{
		myStream.setUserObject(object);
	}
	public void setDisconnectTime(long time)
	{
		myStream.setDisconnectTime(time);
	}
	public long getDisconnectTime()
	{
		return myStream.getDisconnectTime();
	}
	public void setReconnectTime(long time)
	{
		myStream.setReconnectTime(time);
	}
	public long getReconnectTime()
	{
		return myStream.getReconnectTime();
	}
	public boolean isDisconnected()
	{
		return myStream.isDisconnected();
	}
	public boolean isSnoop()
	{
		return myStream.isSnoop();
	}
	public void setSnoop(boolean snoop)
	{
		myStream.setSnoop(snoop);
	}
	
	/**
	 * Serialises only the wrapped stream, so the map count is not written.
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		myStream.writeExternal(out);
	}
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		myStream.readExternal(in);
	}
}

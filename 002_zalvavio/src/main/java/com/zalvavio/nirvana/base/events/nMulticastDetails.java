/*
 * A multicast stream control event with id 98 that is marked not synchronous. It carries a stream
 * id, a command byte, a resource id and, optionally, a multicast configuration and a local IP
 * address. performWrite first writes a presence byte, with bit 1 for the config and bit 2 for the
 * address, then the stream id, command and resource id, then only the parts that are present.
 * performRead uses the same bits to decide which optional parts follow.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nMulticastDetails extends nSynchronous
{
	/** command to tell secondary to init the stream (control) */
	public static final byte sAdd = 1;
	
	public static final byte sDelete = 2;
	
	/** command to tell secondaries to remove stream */
	public static final byte sRemove = 3;

	/** ping event type */
	public static final byte sPing = 4;
	
	/** insync event type */
	public static final byte sInsync = 5;

	private short myStreamId;
	private String myLocalIPAddress;
	private byte myCommand;
	private fMulticastConfig myConfig;
	private long myResourceId;

	public nMulticastDetails()
	{
		super(98);
		// Every other constructor chains here, so every instance starts non-synchronous.
		setSynchronous(false);
	}

	public nMulticastDetails(short streamId, fMulticastConfig config, String localIPAddress)
	{
		this();
		myStreamId = streamId;
		myConfig = config;
		myLocalIPAddress = localIPAddress;
		// This constructor always sets the command to sAdd.
		myCommand = sAdd;
	}

	/**
	 * constructor
	 * 
	 * @param streamId
	 *            the streamId
	 * @param command
	 *            the command type
	 */
	public nMulticastDetails(short streamId, byte command)
	{
		this();
		myStreamId = streamId;
		myCommand = command;
	}

	@Override
	public nEvent createInstance()
	{
		return new nMulticastDetails();
	}

	/**
	 * @return the streamId
	 */
	public short getStreamId()
	{
		return myStreamId;
	}

	// commands outside sAdd..sPing are ignored
	public void setCommand(byte command)
	{
		// sInsync has the value 5, so it can reach myCommand only through the two-argument
		// constructor or performRead, never through this setter.
		if (command >= sAdd && command <= sPing)
		{
			myCommand = command;
		}
	}

	public byte getCommand()
	{
		return myCommand;
	}

	public long getResourceId()
	{
		return myResourceId;
	}

	public void setResourceId(long resourceId)
	{
		myResourceId = resourceId;
	}

	public void setStreamId(short streamId)
	{
		myStreamId = streamId;
	}

	public fMulticastConfig getConfig()
	{
		return myConfig;
	}

	public void setConfig(fMulticastConfig config)
	{
		myConfig = config;
	}

	public String getLocalIPAddress()
	{
		return myLocalIPAddress;
	}

	public void setLocalIPAddress(String localIPAddress)
	{
		myLocalIPAddress = localIPAddress;
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		// Example: with both a config and an address present, the byte becomes 1 + 2 = 3.
		byte flags = 0;
		if (myConfig != null)
			flags++;
		if (myLocalIPAddress != null)
			flags += 2;
		out.writeByte(flags);
		out.writeShort(myStreamId);
		out.writeByte(myCommand);
		// The resource id is always written and is 0 if it was never set.
		out.writeLong(myResourceId);
		if (myConfig != null)
			myConfig.writeExternal(out);
		if (myLocalIPAddress != null)
			out.writeString(myLocalIPAddress);
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		byte flags = in.readByte();
		myStreamId = in.readShort();
		myCommand = in.readByte();
		myResourceId = in.readLong();
		if ((flags & 1) != 0)
		{
			// A fresh config object is created before it reads itself from the stream.
			myConfig = new fMulticastConfig();
			myConfig.readExternal(in);
		}
		if ((flags & 2) != 0)
			myLocalIPAddress = in.readString();
	}
}

package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Configuration of a multicast interface: the group address, the port streams are handed out
 * from, the uses it serves (bit mask: 1 cluster, 2 data groups, 4 channels, 8 status updates) and
 * the reliability settings of its streams.
 */
public class fMulticastConfig extends fDriverConfig
{
	/** Streams send acknowledgements and missing packets are resent */
	public static final int sReliableMode = 0;
	/** Streams never acknowledge */
	public static final int sUnreliableMode = 1;

	protected String myMulticastAddress;
	protected int myActivePort = -1;
	protected boolean allowLoopback = false;
	protected byte myMulticastUse = 0;
	protected String myLocalBindingAdapter = null;
	protected long myKeepAliveTime = 1000;
	protected int myAckWindowSize = 30;
	protected int myMaxOutstandingPackets = 100;
	protected int myMode = sReliableMode;

	/**
	 * Used by fStreamHelper.read to create an empty instance before readExternal fills it.
	 */
	public fMulticastConfig()
	{
	}

	/**
	 * @param name the interface name
	 * @param adapter the local adapter to bind to
	 * @param port the base port
	 * @param enabled whether the interface starts automatically
	 */
	public fMulticastConfig(String name, String adapter, int port, boolean enabled)
	{
		super(name, "mlt", adapter, port, enabled);
	}

	/**
	 * Copies the settings of another multicast config.
	 */
	public fMulticastConfig(fMulticastConfig config)
	{
		super(config);
		copyFrom(config);
	}

	private void copyFrom(fMulticastConfig config)
	{
		myMulticastAddress = config.myMulticastAddress;
		myActivePort = config.myActivePort;
		allowLoopback = config.allowLoopback;
		myMulticastUse = config.myMulticastUse;
		myLocalBindingAdapter = config.myLocalBindingAdapter;
		myKeepAliveTime = config.myKeepAliveTime;
		myAckWindowSize = config.myAckWindowSize;
		myMaxOutstandingPackets = config.myMaxOutstandingPackets;
		myMode = config.myMode;
	}

	/**
	 * @return a copy whose active port no longer follows this config
	 */
	public fMulticastConfig getClone()
	{
		return new fMulticastConfig(this);
	}

	/**
	 * Takes the multicast settings of a changed config; the port handed out so far stays.
	 */
	public void update(fMulticastConfig config)
	{
		int active = myActivePort;
		copyFrom(config);
		myActivePort = active;
		myAdapter = config.myAdapter;
		myPort = config.myPort;
		myAutoStart = config.myAutoStart;
		allowInterRealm = config.allowInterRealm;
		allowClientConnections = config.allowClientConnections;
	}

	public String getMulticastAddress()
	{
		return myMulticastAddress;
	}

	public void setMulticastAddress(String address)
	{
		myMulticastAddress = address;
	}

	public int getActivePort()
	{
		return myActivePort;
	}

	public void setActivePort(int port)
	{
		myActivePort = port;
	}

	public boolean isAllowLoopback()
	{
		return allowLoopback;
	}

	public void setAllowLoopback(boolean allow)
	{
		allowLoopback = allow;
	}

	public byte getMulticastUse()
	{
		return myMulticastUse;
	}

	public void setMulticastUse(byte use)
	{
		myMulticastUse = use;
	}

	/**
	 * @return the local interface receivers bind to, or null for the default
	 */
	public String getLocalBindingAdapter()
	{
		return myLocalBindingAdapter;
	}

	public void setLocalBindingAdapter(String adapter)
	{
		myLocalBindingAdapter = adapter;
	}

	public long getKeepAliveTime()
	{
		return myKeepAliveTime;
	}

	public void setKeepAliveTime(long time)
	{
		myKeepAliveTime = time;
	}

	public int getAckWindowSize()
	{
		return myAckWindowSize;
	}

	public void setAckWindowSize(int size)
	{
		myAckWindowSize = size;
	}

	public int getMaxOutstandingPackets()
	{
		return myMaxOutstandingPackets;
	}

	public void setMaxOutstandingPackets(int count)
	{
		myMaxOutstandingPackets = count;
	}

	public int getMode()
	{
		return myMode;
	}

	public void setMode(int mode)
	{
		myMode = mode;
	}

	@Override
	public String getURL()
	{
		return myProtocol + "://" + ((myMulticastAddress != null) ? myMulticastAddress : myAdapter) + ":" + myPort;
	}

	/**
	 * The multicast fields follow the base layout in this order.
	 */
	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		super.writeExternal(out);
		out.writeBoolean(myMulticastAddress != null);
		if (myMulticastAddress != null)
		{
			out.writeString(myMulticastAddress);
		}
		out.writeInt(myActivePort);
		out.writeBoolean(allowLoopback);
		out.writeByte(myMulticastUse);
		out.writeBoolean(myLocalBindingAdapter != null);
		if (myLocalBindingAdapter != null)
		{
			out.writeString(myLocalBindingAdapter);
		}
		out.writeLong(myKeepAliveTime);
		out.writeInt(myAckWindowSize);
		out.writeInt(myMaxOutstandingPackets);
		out.writeInt(myMode);
	}

	@Override
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		if (in.readBoolean())
		{
			myMulticastAddress = in.readString();
		}
		myActivePort = in.readInt();
		allowLoopback = in.readBoolean();
		myMulticastUse = in.readByte();
		if (in.readBoolean())
		{
			myLocalBindingAdapter = in.readString();
		}
		myKeepAliveTime = in.readLong();
		myAckWindowSize = in.readInt();
		myMaxOutstandingPackets = in.readInt();
		myMode = in.readInt();
	}

	@Override
	public String toString()
	{
		return "Multicast " + myName + " " + getURL() + " use=" + myMulticastUse + " active port=" + myActivePort;
	}
}

/*
 * Records, per channel name, whether messages may be sent or received, plus dynamic and interest
 * flags. Equality and hashing use the channel name alone. On the wire an entry is the name
 * followed by a long whose low four bits carry the flags; packState builds that long and readState
 * decodes it. readEntry creates an empty instance with the protected constructor and fills it from
 * a stream.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nRemoteInterestEntry implements fExternalable
{
	private String channelName;
	private boolean canSend;
	private boolean canReceive;
	private boolean isDynamic;
	/**
	 * None of the public constructors set this. It only changes through the copy constructor,
	 * readState or subclasses.
	 */
	protected boolean hasInterest = false;

	/**
	 * Leaves channelName null; readEntry relies on readExternal to set it right after.
	 */
	protected nRemoteInterestEntry()
	{
		;
	}

	public nRemoteInterestEntry(String name, boolean send, boolean receive)
	{
		// Entries built this way are never dynamic.
		this(name,send,receive,false);
	}

	public nRemoteInterestEntry(String name, boolean send, boolean receive,
			boolean dynamic)
	{
		super();
		if (name == null)
		{
			throw new NullPointerException("Remote Interest Entries cannot have a null channel name");
		}
		channelName = name;
		canSend = send;
		canReceive = receive;
		isDynamic = dynamic;
	}

	protected nRemoteInterestEntry(nRemoteInterestEntry source)
	{
		// The four-argument constructor has no interest parameter, so hasInterest is copied
		// separately afterwards.
		this(source.channelName,source.canSend(),source.canReceive(),source.isDynamic());
		hasInterest = source.hasInterest;
	}

	public String getChannelName()
	{
		return channelName;
	}

	public boolean canSend()
	{
		return canSend;
	}

	public boolean canReceive()
	{
		return canReceive;
	}

	public boolean isDynamic()
	{
		return isDynamic;
	}

	/**
	 * Two entries with the same channel name hash and compare equal even when their flags differ,
	 * so a set or table keeps only one of them.
	 */
	@Override
  public int hashCode()
	{
		return channelName.hashCode();
	}

	@Override
  public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (o instanceof nRemoteInterestEntry)
		{
			return channelName.equals(((nRemoteInterestEntry) o).getChannelName());
		}
		return false;
	}

	public void setCanSend(boolean send)
	{
		canSend = send;
	}

	public void setCanReceive(boolean receive)
	{
		canReceive = receive;
	}

	@Override
  public void writeExternal(fEventOutputStream outputStream) throws IOException
	{
		outputStream.writeString(getChannelName());
		outputStream.writeLong(packState());
	}

	@Override
  public void readExternal(fEventInputStream inputStream) throws IOException,
			ClassNotFoundException
	{
		channelName = inputStream.readString();
		readState(inputStream.readLong());
	}

	/**
	 * Bit 1 is send, 2 receive, 4 dynamic and 8 interest; higher bits are ignored. For example,
	 * state 5 sets canSend and isDynamic and clears the other two.
	 */
	protected void readState(long state)
	{
		canSend = (state & 1) != 0;
		canReceive = (state & 2) != 0;
		isDynamic = (state & 4) != 0;
		hasInterest = (state & 8) != 0;
	}

	/**
	 * Each flag adds a distinct power of two, so the sum equals a bitwise OR. Receive plus
	 * interest gives 2 + 8 = 10.
	 */
	protected long packState()
	{
		long state = 0;

		if (canSend())
		{
			state += 1;
		}
		if (canReceive())
		{
			state += 2;
		}
		if (isDynamic())
		{
			state += 4;
		}
		if (hasInterest)
		{
			state += 8;
		}
		return state;
	}

	public static nRemoteInterestEntry readEntry(fEventInputStream inputStream)
			throws IOException, ClassNotFoundException
	{
		nRemoteInterestEntry ret = new nRemoteInterestEntry();
		ret.readExternal(inputStream);
		return ret;
	}
}

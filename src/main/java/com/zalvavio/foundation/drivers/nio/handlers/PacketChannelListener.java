package com.zalvavio.foundation.drivers.nio.handlers;

import java.nio.ByteBuffer;

/**
 * Told by a PacketChannel about data arriving, buffers written, errors and closure.
 */
public interface PacketChannelListener
{
	/**
	 * Data is waiting on the channel. The buffer may be null: the listener then reads the
	 * channel itself.
	 * @return true if the data was handed on to a reader
	 */
	public boolean packetArrived(PacketChannel aCaller, ByteBuffer aData);

	/**
	 * A buffer handed to the channel has been written completely.
	 */
	public void packetSent(PacketChannel aCaller, ByteBuffer aBuffer);

	public void socketException(PacketChannel aCaller, Exception anException);

	public void channelClosed();
}

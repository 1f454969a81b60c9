package com.zalvavio.foundation.drivers.nio.handlers;

/**
 * Told by a Channel about readiness of its socket.
 */
public interface ChannelListener
{
	/**
	 * Data can be read from the channel.
	 */
	public void handleRead();

	/**
	 * The channel can take more data.
	 * @param canWrite true if the caller wants a synchronous write, false when called from the
	 * selector on write readiness
	 */
	public void handleWrite(boolean canWrite);

	/**
	 * The channel was found closed.
	 */
	public void handleClose();
}

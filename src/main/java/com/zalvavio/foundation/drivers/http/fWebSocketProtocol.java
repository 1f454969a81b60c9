package com.zalvavio.foundation.drivers.http;

/**
 * Told by an fWebSocketInputStream about the control frames it meets while reading.
 */
public interface fWebSocketProtocol
{
	public void closeReceived();

	public void pingReceived();

	public void pongReceived();
}

/*
 * Implemented by the connection multiplexor to receive connected, disconnected and closed
 * notifications.
 */
package com.zalvavio.nirvana.server.io;

public interface nConnectionStateListener {

	public abstract void disconnected();

	public abstract void connected();

	public abstract void closed();

}

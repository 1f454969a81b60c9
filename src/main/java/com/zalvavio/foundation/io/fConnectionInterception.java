package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;

/**
 * Takes over accepted connections whose first bytes carry its header, so another protocol can
 * share a server port.
 */
public interface fConnectionInterception
{
	/**
	 * @return the bytes that identify the protocol
	 */
	byte[] getUniqueHeader();

	/**
	 * @return where in the stream the header starts
	 */
	byte getStreamOffset();

	/**
	 * @return the name used in log lines
	 */
	String getName();

	/**
	 * @return true when connections of this kind may not be accepted
	 */
	boolean isRestricted();

	/**
	 * Called once when added to the interception list
	 */
	void register();

	/**
	 * @param aRestricted true when connections of this kind may no longer be accepted
	 */
	void setRestricted(boolean aRestricted);

	/**
	 * @param aClassLoader the loader for the classes of the protocol
	 */
	void setClassLoader(ClassLoader aClassLoader);

	/**
	 * @param aDriver the accepted driver
	 * @param anInput its event input stream
	 * @param anOutput its event output stream
	 * @param aHeader the bytes already read from the stream
	 * @return true when the connection was taken over
	 * @throws IOException when it could not be
	 */
	boolean acceptDriver(fDriver aDriver, fEventInputStream anInput, fEventOutputStream anOutput, byte[] aHeader) throws IOException;
}

package com.zalvavio.foundation.drivers.multicast.client;

import java.net.InetAddress;
import java.util.BitSet;

/**
 * The owner of a multicast receiver, which talks to the sending server over the reliable
 * connection.
 */
public interface fMulticastReceiverManager
{
	/**
	 * The stream was reset and the receiver must be closed.
	 */
	public void receivedReset();

	/**
	 * Acknowledges every packet before anExpectedId.
	 */
	public void sendAck(long anExpectedId);

	/**
	 * Asks for the packets whose bit is set: bit i stands for packet anOffset + i.
	 */
	public void missingPacket(long anOffset, BitSet aMissing);

	/**
	 * The receiver is about to receive the stream on the given interface.
	 */
	public void bindingToServer(InetAddress anAddress);
}

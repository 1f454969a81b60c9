package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferDecoder;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Receives one multicast stream: joins the group, checks each packet's trailer, puts the packets
 * back in order and feeds them to the input stream the listener reads. Missing packets are asked
 * for over the reliable connection through the manager.
 */
public class fMulticastReceiver implements Runnable
{
	private static final int sMaxPacket = 65535;

	private final short myStreamId;
	private final fMulticastConfig myConfig;
	private final fMulticastReceiverManager myManager;
	private final fMulticastInputStream myInput;
	private final fBufferManager myBuffers;
	private final fMissingPacketTask myMissingPacketTask;
	private final fLastBufferMonitorTask myMonitorTask;
	private final MulticastSocket mySocket;
	private final InetSocketAddress myGroup;
	private final NetworkInterface myInterface;
	private final Thread myThread;
	private volatile fDigest myDigest;
	private volatile boolean isClosed = false;

	/**
	 * @param aStreamId the stream id
	 * @param aConfig the multicast address, port and flow settings
	 * @param aManager the owner, which talks to the server
	 * @param aKey the payload key, or null or empty for plain payloads
	 * @param aListener told when bytes can be read
	 * @param aSync told when the buffers are in sync
	 * @param aCookie the session cookie the key goes with
	 * @param aDriver the driver of the reliable connection (its stream is not used here)
	 */
	public fMulticastReceiver(short aStreamId, fMulticastConfig aConfig, fMulticastReceiverManager aManager, byte[] aKey,
			fAsyncReadListener aListener, fBufferSynchronisation aSync, byte[] aCookie, fDriver aDriver)
			throws IOException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		myStreamId = aStreamId;
		myConfig = aConfig;
		myManager = aManager;
		fBufferDecoder decoder = (aKey == null || aKey.length == 0) ? null : new fBufferDecoder(aKey, aCookie);
		myInput = new fMulticastInputStream(aManager, decoder, aListener);
		myBuffers = new fBufferManager(myInput, aSync, aConfig);
		myMissingPacketTask = new fMissingPacketTask(aManager, myBuffers);

		InetAddress group = InetAddress.getByName(aConfig.getMulticastAddress());
		myGroup = new InetSocketAddress(group, aConfig.getActivePort());
		myInterface = getInterface(aConfig.getLocalBindingAdapter());
		mySocket = new MulticastSocket(aConfig.getActivePort());
		try
		{
			if (myInterface != null)
			{
				mySocket.setNetworkInterface(myInterface);
				aManager.bindingToServer(myInterface.getInetAddresses().hasMoreElements() ? myInterface.getInetAddresses().nextElement() : null);
			}
			mySocket.joinGroup(myGroup, myInterface);
		}
		catch (IOException e)
		{
			mySocket.close();
			throw e;
		}
		myMonitorTask = new fLastBufferMonitorTask(aManager, myBuffers, myMissingPacketTask, aConfig);
		myThread = new Thread(this, "Multicast Receiver " + aConfig.getMulticastAddress() + ":" + aConfig.getActivePort());
		myThread.setDaemon(true);
		myThread.start();
	}

	/**
	 * @return the interface named by address or name, or null for the system's choice
	 */
	static NetworkInterface getInterface(String anAdapter) throws SocketException
	{
		if (anAdapter == null || anAdapter.trim().length() == 0)
			return null;
		NetworkInterface nif = NetworkInterface.getByName(anAdapter.trim());
		if (nif != null)
			return nif;
		try
		{
			return NetworkInterface.getByInetAddress(InetAddress.getByName(anAdapter.trim()));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public void run()
	{
		byte[] data = new byte[sMaxPacket];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		while (!isClosed)
		{
			try
			{
				packet.setLength(data.length);
				mySocket.receive(packet);
				handlePacket(new fBuffer(data, packet.getLength(), myDigest));
			}
			catch (IOException e)
			{
				if (isClosed)
					break;
				// A packet that fails its check is dropped and will be asked for again
				fMulticastConstants.log("Dropped packet: " + e.getMessage());
			}
			catch (Throwable t)
			{
				fLogger.println(fLogger.sFailure, t);
			}
		}
	}

	private void handlePacket(fBuffer aBuffer)
	{
		long id = aBuffer.getId();
		if (id == -1L)
		{
			// The server has reset the stream
			myManager.receivedReset();
			return;
		}
		long keepAliveId = aBuffer.getKeepAliveId();
		if (keepAliveId != -1)
		{
			myBuffers.keepAlive(keepAliveId);
			return;
		}
		pushToBuffer(aBuffer);
	}

	/**
	 * Takes a packet, received or retransmitted.
	 */
	public void pushToBuffer(fBuffer aBuffer)
	{
		myBuffers.push(aBuffer);
		myMonitorTask.checkAck();
	}

	public void setCRCSessionCookie(fDigest aDigest)
	{
		synchronized (this)
		{
			myDigest = aDigest;
		}
	}

	public void changeEncodingKey(long aChangeAt, byte[] aNewKey, byte[] aCookie)
	{
		myInput.changeEncodingKey(aChangeAt, aNewKey, aCookie);
	}

	/**
	 * @param anId the id of the first packet this receiver is to pass on
	 */
	public void setLastBroadcastMessage(long anId)
	{
		myBuffers.setExpectedId(anId);
	}

	public void recoveryComplete()
	{
		myMissingPacketTask.completed();
		if (myBuffers.isMissingPacket())
			myMissingPacketTask.queue();
	}

	public short getStreamId()
	{
		return myStreamId;
	}

	public int getReceivedBuffers()
	{
		return myBuffers.getReceived();
	}

	public int getMissedBuffers()
	{
		return myBuffers.getMissed();
	}

	public int getDuplicateBuffers()
	{
		return myBuffers.getDuplicates();
	}

	public long getBytesReceived()
	{
		return myBuffers.getBytesReceived();
	}

	public InputStream getInputStream()
	{
		return myInput.getInputStream();
	}

	public int getQueueSize()
	{
		return myBuffers.getQueueSize() + myInput.getBufferSize();
	}

	public void close()
	{
		if (isClosed)
			return;
		isClosed = true;
		myMonitorTask.close();
		myMissingPacketTask.close();
		try
		{
			mySocket.leaveGroup(myGroup, myInterface);
		}
		catch (IOException e)
		{
			// closing anyway
		}
		mySocket.close();
		myBuffers.close();
		myInput.close();
	}
}

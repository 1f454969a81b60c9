package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferEncoder;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.NoSuchPaddingException;

/**
 * Sends one multicast stream. Bytes written to the output stream go out as numbered, encrypted
 * packets with an HMAC trailer; receiving connections get the key, cookie and starting id over
 * their reliable connection once they say they are ready, acknowledge what they have, and ask for
 * missing packets, which are sent again over the reliable connection from a bounded history.
 */
public class fMulticastServer
{
	/** Payload bytes per packet, so that packets fit an Ethernet frame after padding and trailer */
	public static final int sMaxPayload = 1400;

	private final short myStreamId;
	private final fMulticastConfig myConfig;
	private final String myRealm;
	private final MulticastSocket mySocket;
	private final InetSocketAddress myGroup;
	private final byte[] myKey;
	private final byte[] myCookie;
	private final fBufferEncoder myEncoder;
	private final fDigest myDigest;
	private final int myHistorySize;
	private final LinkedHashMap<Long, byte[]> myHistory = new LinkedHashMap<Long, byte[]>();
	private final Map<String, fConnectionInfo> myConnections = new ConcurrentHashMap<String, fConnectionInfo>();
	private final Map<String, Pending> myPending = new ConcurrentHashMap<String, Pending>();
	private final PacketOutputStream myOut = new PacketOutputStream();
	private fClientBufferOverrun myOverrunHandler;
	private long myNextId = 0;
	private volatile long myBytesSent = 0;
	private volatile long myPacketsSent = 0;
	private volatile long myResetsSent = 0;
	private volatile long myRetransmitted = 0;
	private volatile long myLastWriteTime = fTimer.currentTimeMillis();
	private volatile boolean isStopped = false;

	public fMulticastServer(short aStreamId, fMulticastConfig aConfig, String aRealm)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException
	{
		myStreamId = aStreamId;
		myConfig = aConfig;
		myRealm = aRealm;
		myKey = fCryptoHelper.newKey();
		myCookie = fCryptoHelper.newCookie();
		myEncoder = new fBufferEncoder(myKey, myCookie);
		myDigest = fCryptoHelper.getDigest(fCryptoHelper.sDigestAlgorithm, myCookie);
		myHistorySize = Math.max(aConfig.getMaxOutstandingPackets() * 4, 1024);
		myGroup = new InetSocketAddress(InetAddress.getByName(aConfig.getMulticastAddress()), aConfig.getActivePort());
		mySocket = new MulticastSocket();
		try
		{
			NetworkInterface nif = getInterface(aConfig.getLocalBindingAdapter());
			if (nif != null)
				mySocket.setNetworkInterface(nif);
			mySocket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, aConfig.isAllowLoopback());
		}
		catch (IOException e)
		{
			mySocket.close();
			throw e;
		}
		fMulticastConstants.log("Stream " + aStreamId + " for " + aRealm + " sending to " + myGroup);
	}

	private static NetworkInterface getInterface(String anAdapter) throws IOException
	{
		if (anAdapter == null || anAdapter.trim().length() == 0)
			return null;
		NetworkInterface nif = NetworkInterface.getByName(anAdapter.trim());
		if (nif == null)
			nif = NetworkInterface.getByInetAddress(InetAddress.getByName(anAdapter.trim()));
		return nif;
	}

	public short getStreamId()
	{
		return myStreamId;
	}

	public fMulticastConfig getConfig()
	{
		return myConfig;
	}

	public String getRealm()
	{
		return myRealm;
	}

	public OutputStream getOutputStream()
	{
		return myOut;
	}

	public long getLastWriteTime()
	{
		return myLastWriteTime;
	}

	public void setOverrunHandler(fClientBufferOverrun aHandler)
	{
		myOverrunHandler = aHandler;
	}

	/**
	 * @return the number of receiving connections
	 */
	public int getSize()
	{
		return myConnections.size();
	}

	/**
	 * @return the bytes of the packets sent to the group, keep alives and resets included
	 */
	public long getBytesSent()
	{
		return myBytesSent;
	}

	/**
	 * @return the packets sent to the group, keep alives and resets included
	 */
	public long getPacketsSent()
	{
		return myPacketsSent;
	}

	public long getResetsSent()
	{
		return myResetsSent;
	}

	/**
	 * @return the packets sent again to connections that missed them
	 */
	public long getRetransmittedPackets()
	{
		return myRetransmitted;
	}

	/**
	 * @return the packets held that a ready connection has not yet acknowledged
	 */
	public int getUnAckedPacketCount()
	{
		synchronized (myOut)
		{
			long oldest = myNextId;
			for (fConnectionInfo info : myConnections.values())
			{
				if (info.isReady() && info.getAckedId() < oldest)
					oldest = info.getAckedId();
			}
			return (int) Math.min(myNextId - oldest, myHistory.size());
		}
	}

	/**
	 * @return true when no connection is waiting to catch up with the stream
	 */
	public boolean isAllSynced()
	{
		if (!myPending.isEmpty())
			return false;
		for (fConnectionInfo info : myConnections.values())
		{
			if (!info.isInSync())
				return false;
		}
		return true;
	}

	public Iterator<fConnectionInfo> getConnections()
	{
		return new ArrayList<fConnectionInfo>(myConnections.values()).iterator();
	}

	/**
	 * Expects the connection with this id to say it is ready; aCallback is told whether it caught
	 * up or timed out.
	 */
	public void registerConnectionForLater(String aConnectionId, fClientInSync aCallback)
	{
		myPending.put(aConnectionId, new Pending(aCallback));
	}

	/**
	 * Adds a receiving connection without a callback.
	 */
	public void addConnection(fConnection aConnection)
	{
		myConnections.put(aConnection.getID(), new fConnectionInfo(aConnection, null));
	}

	public void removeConnection(String aConnectionId)
	{
		myPending.remove(aConnectionId);
		myConnections.remove(aConnectionId);
	}

	/**
	 * Reads one message of a receiving connection: the type byte and its fields (the stream id
	 * was read by the manager).
	 */
	public void readOOBMessage(fConnection aConnection) throws IOException, ClassNotFoundException
	{
		fEventInputStream in = aConnection.getInputStream();
		byte type = in.readByte();
		switch (type)
		{
		case fMulticastConstants.sOOBReady:
			connectionReady(aConnection);
			break;
		case fMulticastConstants.sAck:
		{
			long id = in.readLong();
			fConnectionInfo info = myConnections.get(aConnection.getID());
			if (info != null)
				info.setAckedId(id);
			break;
		}
		case fMulticastConstants.sMissedPacketRequest:
		{
			long offset = in.readLong();
			byte[] map = in.readByteArray();
			resend(aConnection, offset, map);
			break;
		}
		case fMulticastConstants.sInSync:
		{
			fConnectionInfo info = myConnections.get(aConnection.getID());
			if (info != null && !info.isInSync())
			{
				info.setInSync();
				if (info.getCallback() != null)
					info.getCallback().inSync(aConnection);
			}
			break;
		}
		case fMulticastConstants.sOOBReset:
		case fMulticastConstants.sReset:
			removeConnection(aConnection.getID());
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the connection the cookie, the key and the id of the next packet. Holding the output
	 * lock keeps that id right: no packet goes out between reading it and the connection being
	 * counted in.
	 */
	private void connectionReady(fConnection aConnection)
	{
		Pending pending = myPending.remove(aConnection.getID());
		fConnectionInfo info = myConnections.get(aConnection.getID());
		if (info == null)
			info = new fConnectionInfo(aConnection, pending == null ? null : pending.myCallback);
		fEventOutputStream out = aConnection.getOutputStream();
		synchronized (myOut)
		{
			fMulticastConstants.sendOOBPacket(out, myStreamId, fMulticastConstants.sSessionCookie, myCookie, myDigest.getAlgorithm());
			fMulticastConstants.sendOOBPacket(out, myStreamId, fMulticastConstants.sChangeEncodingKey, 0L, myKey);
			fMulticastConstants.sendOOBPacket(out, myStreamId, fMulticastConstants.sExpectingId, myNextId);
			info.setReady(myNextId);
			myConnections.put(aConnection.getID(), info);
		}
	}

	/**
	 * Sends again the packets whose bit is set in aMap (bit i of the last byte is packet anOffset
	 * + i, the order fMulticastClient.missingPacket writes), then says recovery is complete. A
	 * connection missing packets no longer held is overrun.
	 */
	private void resend(fConnection aConnection, long anOffset, byte[] aMap)
	{
		fEventOutputStream out = aConnection.getOutputStream();
		boolean lost = false;
		for (int b = aMap.length - 1; b >= 0; b--)
		{
			for (int bit = 0; bit < 8; bit++)
			{
				if ((aMap[b] & (1 << bit)) == 0)
					continue;
				long id = anOffset + (aMap.length - 1 - b) * 8L + bit;
				byte[] payload;
				synchronized (myOut)
				{
					payload = myHistory.get(id);
					if (payload != null)
						myRetransmitted++;
				}
				if (payload == null)
				{
					lost = true;
					continue;
				}
				fMulticastConstants.sendOOBPacketNoFlush(out, myStreamId, fMulticastConstants.sRetransmittedPacket, new fBuffer(id, payload).packBuffer(null));
			}
		}
		fMulticastConstants.sendOOBPacket(out, myStreamId, fMulticastConstants.sRecoveryComplete, null);
		if (lost)
		{
			fConnectionInfo info = myConnections.get(aConnection.getID());
			if (info != null)
			{
				ArrayList<fConnectionInfo> list = new ArrayList<fConnectionInfo>();
				list.add(info);
				overrun(list);
			}
		}
	}

	private void overrun(ArrayList<fConnectionInfo> aList)
	{
		for (fConnectionInfo info : aList)
		{
			myConnections.remove(info.getConnection().getID());
			fMulticastConstants.log("Connection " + info.getConnection().getID() + " overran stream " + myStreamId);
		}
		if (myOverrunHandler != null)
			myOverrunHandler.bufferExceeded(aList);
	}

	/**
	 * Run regularly by the multicast manager: times out connections that never got ready, drops
	 * connections whose acknowledged id fell out of the history, and sends a keep alive naming the
	 * last id when the stream is idle, so receivers notice missing packets at its end.
	 */
	public void checkPostExecutionQueue()
	{
		if (isStopped)
			return;
		long now = fTimer.currentTimeMillis();
		long timeout = Math.max(myConfig.getKeepAliveTime() * 6, 60000);
		for (Iterator<Map.Entry<String, Pending>> it = myPending.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, Pending> entry = it.next();
			if (entry.getValue().myTime + timeout < now)
			{
				it.remove();
				if (entry.getValue().myCallback != null)
					entry.getValue().myCallback.timedOut();
			}
		}
		if (myConfig.getMode() == fMulticastConfig.sReliableMode)
		{
			long oldest;
			synchronized (myOut)
			{
				oldest = myHistory.isEmpty() ? myNextId : myHistory.keySet().iterator().next();
			}
			ArrayList<fConnectionInfo> behind = new ArrayList<fConnectionInfo>();
			for (fConnectionInfo info : myConnections.values())
			{
				if (info.isReady() && info.getAckedId() < oldest)
					behind.add(info);
			}
			if (!behind.isEmpty())
				overrun(behind);
		}
		if (myLastWriteTime + myConfig.getKeepAliveTime() < now)
		{
			synchronized (myOut)
			{
				send(fBuffer.getKeepAliveBuffer(myNextId - 1, myDigest));
			}
		}
	}

	/**
	 * Tells the receivers the stream is reset and closes it.
	 */
	public void stop()
	{
		synchronized (myOut)
		{
			if (isStopped)
				return;
			send(fBuffer.getResetBuffer(myDigest));
			myResetsSent++;
			isStopped = true;
		}
		mySocket.close();
		myPending.clear();
		myConnections.clear();
		if (fServerManager.getInstance().isCurrent(this))
			fMulticastManager.getInstance().deleteStream(myStreamId);
	}

	/**
	 * Must be called holding the myOut lock.
	 */
	private void send(byte[] aPacket)
	{
		if (isStopped)
			return;
		try
		{
			mySocket.send(new DatagramPacket(aPacket, aPacket.length, myGroup));
			myLastWriteTime = fTimer.currentTimeMillis();
			myBytesSent += aPacket.length;
			myPacketsSent++;
		}
		catch (IOException e)
		{
			fLogger.println(fLogger.sFailure, e);
		}
	}

	/**
	 * Encrypts, numbers, keeps and sends one packet. Must be called holding the myOut lock.
	 */
	private void sendPayload(byte[] aData, int aLength) throws IOException
	{
		if (isStopped)
			throw new IOException("Multicast stream " + myStreamId + " is stopped");
		long id = myNextId++;
		byte[] payload;
		try
		{
			payload = myEncoder.encode(id, aData, 0, aLength);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Unable to encrypt multicast packet", e);
		}
		myHistory.put(id, payload);
		while (myHistory.size() > myHistorySize)
			myHistory.remove(myHistory.keySet().iterator().next());
		send(new fBuffer(id, payload).packBuffer(myDigest));
	}

	private static final class Pending
	{
		private final fClientInSync myCallback;
		private final long myTime = fTimer.currentTimeMillis();

		private Pending(fClientInSync aCallback)
		{
			myCallback = aCallback;
		}
	}

	/**
	 * Collects written bytes into packets; a packet goes out when full or on flush.
	 */
	private final class PacketOutputStream extends OutputStream
	{
		private final byte[] myBuffer = new byte[sMaxPayload];
		private int myCount = 0;

		public synchronized void write(int b) throws IOException
		{
			if (myCount == myBuffer.length)
				flush();
			myBuffer[myCount++] = (byte) b;
		}

		public synchronized void write(byte[] b, int off, int len) throws IOException
		{
			while (len > 0)
			{
				if (myCount == myBuffer.length)
					flush();
				int n = Math.min(len, myBuffer.length - myCount);
				System.arraycopy(b, off, myBuffer, myCount, n);
				myCount += n;
				off += n;
				len -= n;
			}
		}

		public synchronized void flush() throws IOException
		{
			if (myCount == 0)
				return;
			int n = myCount;
			myCount = 0;
			sendPayload(myBuffer, n);
		}

		public void close() throws IOException
		{
			flush();
		}
	}
}

/*
 * Captures a snapshot of server state. Scalar metrics live in a dictionary under single-letter
 * byte keys, alongside vectors of channel, connection, interface and data-group statuses. The full
 * constructor fills the dictionary and stamps the current time, and the getters read values back
 * under the same keys. Serialization writes the dictionary, then each vector as a count followed
 * by its elements in the order channel, connection, interface, data group. readExternal rebuilds
 * every vector in that same order.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nDataGroupStatus;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class nServerStatus implements fExternalable
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.2 $";
	/**
	 * Holds every scalar metric, plus the thread-pool dictionary once setThreadPoolData is called,
	 * so all of these travel together as one serialized dictionary.
	 */
	private fEventDictionary myData;
	private Vector myChannelStatus;
	private Vector myDataGroupsStatus;
	private Vector myConnectionStatus;
	private Vector myInterfaceStatus;
	/**
	 * Each getter must use the same key array its value was stored under. The thread-pool key is a
	 * plain String and is always used as one, both when stored and when read.
	 */
	private static final byte[] sTotMem = "a".getBytes();
	private static final byte[] sFreeMem = "b".getBytes();
	private static final byte[] sThreads = "c".getBytes();
	private static final byte[] sName = "d".getBytes();
	private static final byte[] sTotCon = "e".getBytes();
	private static final byte[] sTotPub = "f".getBytes();
	private static final byte[] sTotSub = "g".getBytes();
	private static final byte[] sDate = "h".getBytes();
	private static final byte[] sStart = "i".getBytes();
	private static final byte[] sAclCount = "j".getBytes();
	private static final byte[] sRealmCount = "k".getBytes();
	private static final String sThreadPools = "l";

	/**
	 * Leaves every field null; readExternal must run before any getter or before writeExternal.
	 */
	public nServerStatus()
	{
	}

	public nServerStatus(Date startTime, String thisRealm, long totalMem, long freeMem, int noThreads,
			long activeConnCount, long totalPubCount, long totalSubCount, int aclsCount, int realmCount,
			Vector channelStatus, Vector dataGroupsStatus)
	{
		myData = new fEventDictionary();
		myData.put(sTotMem, totalMem);
		myData.put(sFreeMem, freeMem);
		myData.put(sThreads, noThreads);
		myData.put(sName, thisRealm);
		myData.put(sTotCon, activeConnCount);
		myData.put(sTotPub, totalPubCount);
		myData.put(sTotSub, totalSubCount);
		// Records when this snapshot was taken, separately from the server start time. Both are
		// stored as epoch milliseconds and turned back into Date objects by getDate and
		// getStartTime.
		Date now = new Date();
		myData.put(sDate, now.getTime());
		myData.put(sStart, startTime.getTime());
		myData.put(sAclCount, aclsCount);
		myData.put(sRealmCount, realmCount);
		myChannelStatus = channelStatus;
		myDataGroupsStatus = dataGroupsStatus;
		// The connection and interface vectors start empty and are replaced through the setters.
		// The channel and data-group vectors are used exactly as passed, and writeExternal needs
		// them non-null.
		myConnectionStatus = new Vector();
		myInterfaceStatus = new Vector();
	}

	public void setInterfaceStatus(Vector interfStats)
	{
		myInterfaceStatus = interfStats;
	}

	/**
	 * Storing the thread-pool dictionary inside myData means it is serialized with the other
	 * metrics, with no extra section on the wire.
	 */
	public void setThreadPoolData(fEventDictionary ds)
	{
		myData.put(sThreadPools, ds);
	}

	public fEventDictionary getThreadPoolData()
	{
		return (fEventDictionary) myData.get(sThreadPools);
	}

	public void setConnectionStatus(Vector vector)
	{
		myConnectionStatus = vector;
	}

	public long getTotalMemory()
	{
		return myData.getLong(sTotMem);
	}

	public long getFreeMemory()
	{
		return myData.getLong(sFreeMem);
	}

	public int getNoThreads()
	{
		return myData.getInt(sThreads);
	}

	public String getRealmName()
	{
		return myData.getString(sName);
	}

	public long getTotalPublishes()
	{
		return myData.getLong(sTotPub);
	}

	/**
	 * Returns the total number of active subscriptions for all realms on the
	 * server.
	 *
	 * @return the total number of active subscriptions for all realms on the
	 *         server
	 */
	public long getTotalSubscriptions()
	{
		return myData.getLong(sTotSub);
	}

	/**
	 * Returns the total number of connection on all realms on the server.
	 *
	 * @return the total number of connection on all realms on the server
	 */
	public long getTotalConnections()
	{
		return myData.getLong(sTotCon);
	}

	public Date getDate()
	{
		return new Date(myData.getLong(sDate));
	}

	public Date getStartTime()
	{
		return new Date(myData.getLong(sStart));
	}

	/**
	 * Returns the total number of Realms available on the RNS server.
	 *
	 * @return the total number of Realms available on the RNS server
	 */
	public int getTotalRealms()
	{
		return myData.getInt(sRealmCount);
	}

	public int aclChangeNo()
	{
		return myData.getInt(sAclCount);
	}

	public Vector getInterfaceStatus()
	{
		return myInterfaceStatus;
	}

	public Vector getChannelStatus()
	{
		return myChannelStatus;
	}

	public Vector getDataGroupStatus()
	{
		return myDataGroupsStatus;
	}

	public Vector getConnectionStatus()
	{
		return myConnectionStatus;
	}

	@Override
  public void readExternal(fEventInputStream inputStream)
			throws IOException, ClassNotFoundException
	{
		myData = new fEventDictionary();
		myData.readExternal(inputStream);
		// Each section is a count followed by that many elements. The four sections must be read
		// in the order writeExternal writes them, or every later read is misaligned.
		int no = inputStream.readInt();
		myChannelStatus = new Vector();

		for (int i = 0; i < no; i++)
		{
			nChannelStatus status = new nChannelStatus();
			status.readExternal(inputStream);
			myChannelStatus.addElement(status);
		}

		int no2 = inputStream.readInt();
		myConnectionStatus = new Vector();

		for (int i = 0; i < no2; i++)
		{
			nConnectionStatus status = new nConnectionStatus();
			status.readExternal(inputStream);
			myConnectionStatus.addElement(status);
		}

		int no3 = inputStream.readInt();
		myInterfaceStatus = new Vector();

		for (int i = 0; i < no3; i++)
		{
			nInterfaceStatus status = new nInterfaceStatus();
			status.readExternal(inputStream);
			myInterfaceStatus.addElement(status);
		}

		int no4 = inputStream.readInt();
		myDataGroupsStatus = new Vector();

		for (int i = 0; i < no4; i++)
		{
			nDataGroupStatus status = new nDataGroupStatus();
			status.readExternal(inputStream);
			myDataGroupsStatus.addElement(status);
		}
	}

	@Override
  public void writeExternal(fEventOutputStream outputStream)
			throws IOException
	{
		myData.writeExternal(outputStream);
		// Each vector's elements must be of the status type cast here, or the cast throws partway
		// through writing.
		outputStream.writeInt(myChannelStatus.size());

		for (int i = 0; i < myChannelStatus.size(); i++)
		{
			nChannelStatus channelStatus = (nChannelStatus) myChannelStatus.elementAt(i);
			channelStatus.writeExternal(outputStream);
		}

		outputStream.writeInt(myConnectionStatus.size());

		for (int i = 0; i < myConnectionStatus.size(); i++)
		{
			nConnectionStatus connStatus = (nConnectionStatus) myConnectionStatus.elementAt(i);
			connStatus.writeExternal(outputStream);
		}

		outputStream.writeInt(myInterfaceStatus.size());

		for (int i = 0; i < myInterfaceStatus.size(); i++)
		{
			nInterfaceStatus interfStatus = (nInterfaceStatus) myInterfaceStatus.elementAt(i);
			interfStatus.writeExternal(outputStream);
		}

		outputStream.writeInt(myDataGroupsStatus.size());

		for (int i = 0; i < myDataGroupsStatus.size(); i++)
		{
			nDataGroupStatus dgStatus = (nDataGroupStatus) myDataGroupsStatus.elementAt(i);
			dgStatus.writeExternal(outputStream);
		}
	}

	/**
	 * Returns 0 regardless of contents.
	 */
	public int getSize()
	{
		return 0;
	}
}

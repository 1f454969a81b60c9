package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cluster administration request. What follows the common header depends on the command.
 */
public class nClusterRequest extends nSynchronous
{
	/**
	 * Create a cluster
	 */
	public static final int sCreate = 1;

	/**
	 * Join a cluster
	 */
	public static final int sConverting = 2;

	/**
	 * Add a member to a cluster, if you add a member and do not specify a
	 * cluster it will start a new cluster with the specified realms
	 */
	public static final int sAddMember = 10;

	/**
	 * Insert a neighbour connection into the cluster when we do not have a
	 * remDir
	 */
	public static final int sInsertRequest = 15;

	/**
	 * Get all of the members in a specified cluster, if you do not specify one,
	 * it returns 1 cluster chosen at random
	 */
	public static final int sGetMembers = 20;

	/**
	 * Remove a member from a cluster
	 */
	public static final int sDelMember = 30;

	/**
	 * Destroy a cluster
	 */
	public static final int sDestroy = 40;

	/**
	 * Update the master for a cluster, if no cluster name is specified the
	 * method will search for a cluster to which the realm belongs
	 */
	public static final int sUpdate = 50;

	/**
	 * Request a secure session on the specified cluster.
	 */
	public static final int sSessionRequest = 100;

	private int myCommand;
	private String myClusterName;
	private String myRemoteRealmName;
	private String[] myClusterMembers;
	private nLatticeMember myStatus;
	/**
	 * One flag with two meanings: whether this realm may be master when joining, or whether the
	 * durable store is deleted when removing a member. It defaults to true.
	 */
	private boolean masterOrDeleteStoreFlag = true;

	private String mySiteName;
	private boolean isPrimeSite;

	public nEvent createInstance()
	{
		return new nClusterRequest();
	}

	public nClusterRequest()
	{
		super(nEventFactory.CLUSTER_REQUEST);
	}

	public nClusterRequest(int aType)
	{
		this();
		myCommand = aType;
	}

	public nClusterRequest(int aType, nSecureRealm aOtherRealm)
	{
		this(aType);
		myRemoteRealmName = aOtherRealm.getName();
	}

	public nClusterRequest(int aType, String aClusterName)
	{
		this(aType);
		myClusterName = aClusterName;
	}

	public nClusterRequest(int aType, String aClusterName, nSecureRealm aOtherRealm)
	{
		this(aType);
		myClusterName = aClusterName;
		myRemoteRealmName = aOtherRealm.getName();
	}

	public String[] getClusterMembers()
	{
		return myClusterMembers;
	}

	public void setClusterMembers(String[] aClusterMembers)
	{
		myClusterMembers = aClusterMembers;
	}

	public String getClusterName()
	{
		return myClusterName;
	}

	public void setSynchronous(boolean aFlag)
	{
		isSync = aFlag;
	}

	public String getRemoteRealmName()
	{
		return myRemoteRealmName;
	}

	public void setRemoteRealmName(String aname)
	{
		myRemoteRealmName = aname;
	}

	public void setStatus(nLatticeMember aLatticeMem)
	{
		myStatus = aLatticeMem;
	}

	public nLatticeMember getStatus()
	{
		return myStatus;
	}

	public boolean isPrimeSite()
	{
		return isPrimeSite;
	}

	public void setPrimeSite(boolean isPrimeSite)
	{
		this.isPrimeSite = isPrimeSite;
	}

	public String getSiteName()
	{
		return mySiteName;
	}

	public void setSiteName(String mySiteName)
	{
		this.mySiteName = mySiteName;
	}

	public int getCommand()
	{
		return myCommand;
	}

	/*
	 * When joining a cluster, this indicates whether the current realm can be
	 * the master........
	 */
	public boolean canBeMaster()
	{
		return masterOrDeleteStoreFlag;
	}

	/*
	 * When deleting a realm from the cluster, this indicates whether the
	 * realms durable store should be deleted. eg delete all channels etc
	 */
	public boolean getDeleteStore()
	{
		return masterOrDeleteStoreFlag;
	}

	public void setDeleteStore(boolean deleteStore)
	{
		masterOrDeleteStoreFlag = deleteStore;
	}

	public void readExternal(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.readExternal(aStream);
		myCommand = aStream.readInt();
		myClusterName = aStream.readString();
		// Bit 1 is the master/delete-store flag, bit 2 is prime site, and bit 4 means a site name
		// follows.
		byte aBS = aStream.readByte();
		masterOrDeleteStoreFlag = ((aBS & 1) != 0);
		isPrimeSite = ((aBS & 2) != 0);
		if ((aBS & 4) != 0)
		{
			mySiteName = aStream.readString();
		}
		// An empty cluster name is read back as null.
		if (myClusterName.length() == 0) myClusterName = null;
		// The read and write switches must cover the same commands with the same payload. Commands
		// not listed carry nothing beyond the header.
		switch (myCommand)
		{
		case sCreate:
		break;

		case sAddMember:
		case sInsertRequest:
		case sConverting:
		case sDelMember:
		case sUpdate:
		case sSessionRequest:
			myRemoteRealmName = aStream.readString();
			break;

		case sGetMembers:
			int length = aStream.readInt();
			// -1 marks a missing member list. The cluster name is cleared, and neither the remote
			// realm name nor the status is read.
			if (length == -1)
			{
				myClusterName = null;
				break;
			}
			// Any other negative count is rejected before anything further is read.
			if (length < 0)
			{
				throw new IOException("Invalid cluster member count : " + length);
			}
			myRemoteRealmName = aStream.readString();
			List<String> members = new ArrayList<String>();
			for (int x = 0; x < length; x++)
			{
				members.add(aStream.readString());
			}
			myClusterMembers = members.toArray(new String[members.size()]);
			myStatus = new nLatticeMember();
			myStatus.readExternal(aStream);
		break;

		case sDestroy:
		break;
		}
	}

	public void writeExternal(fEventOutputStream aStream) throws IOException
	{
		super.writeExternal(aStream);
		aStream.writeInt(myCommand);
		aStream.writeString(myClusterName);
		byte aBS = 0;
		// This is a plain assignment because it is the first bit; the later bits are added.
		if (masterOrDeleteStoreFlag) aBS = 1;
		if (isPrimeSite) aBS += 2;
		if (mySiteName != null) aBS += 4;
		aStream.writeByte(aBS);
		if (mySiteName != null)
		{
			aStream.writeString(mySiteName);
		}
		switch (myCommand)
		{
		case sCreate:
		break;

		case sAddMember:
		case sInsertRequest:
		case sConverting:
		case sDelMember:
		case sUpdate:
		case sSessionRequest:
			aStream.writeString(myRemoteRealmName);
			break;

		case sDestroy:
		break;

		case sGetMembers:
			// A null member list is written as -1. Otherwise myStatus must not be null, because it
			// is written after the members.
			if (myClusterMembers == null)
			{
				aStream.writeInt(-1);
				break;
			}
			aStream.writeInt(myClusterMembers.length);
			aStream.writeString(myRemoteRealmName);
			for (int x = 0; x < myClusterMembers.length; x++)
			{
				aStream.writeString(myClusterMembers[x]);
			}
			myStatus.writeExternal(aStream);
		break;
		}
	}

	public void setClusterName(String name)
	{
		myClusterName = name;
	}

	public void setMasterOrDeleteStoreFlag(boolean masterOrDeleteStoreFlag)
	{
		this.masterOrDeleteStoreFlag = masterOrDeleteStoreFlag;
	}
}

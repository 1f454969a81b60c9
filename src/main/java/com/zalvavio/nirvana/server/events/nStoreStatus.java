/*
 * Carries a snapshot of one channel's stored state as a synchronous event with id 110. The
 * snapshot holds the attributes, first and last event ids, event count, ACL, local and remote join
 * handlers, and optionally an update vector and named subscribers. The channel constructors copy
 * that state out of an nChannelList. performWrite and performRead then move it across the stream
 * in one fixed order, packing presence and status bits into a single flags byte. The request type
 * travels only in that byte and in the leading attributes boolean, so the receiver rebuilds it
 * from them.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fBitOffSet;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.events.nJoinInfoFactory;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.join.nRemoteClusterJoinEventHandler;
import com.zalvavio.nirvana.server.join.nRemoteJoinEventHandler;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;

import java.io.IOException;
import java.util.Arrays;

public class nStoreStatus extends nSynchronous
{
	/**
	 * With attributes present, only finish, status and start are encoded, so a SLAVE_START_REQ
	 * arrives as MASTER_START_REQ. Without attributes, any type reads back as
	 * MASTER_STATUS_END_REQ.
	 */
	public static final byte MASTER_STATUS_REQ=0;
	public static final byte MASTER_STATUS_END_REQ=1;
	public static final byte MASTER_START_REQ=2;
	public static final byte MASTER_FINISH_REQ=3;
	public static final byte SLAVE_START_REQ=4;
	private nChannelAttributes myAttribs = null;
	private long myLastEID=0;
	private long myNoEvents=0;
	private long myStartEID=0;
	private Vector<Object> myUpdateVector=null;
	private SortedVector myNamedManager;
	private fAclList myACLs;
	private Vector<nJoinHandler> myJoins; 
	private Vector<nJoinHandler> myRemoteJoins; 
	private boolean hasInterest;
	private boolean needToStore;
	/**
	 * -1 marks an event built without a request type; performRead replaces it on every path.
	 */
	private byte reqType=-1;
	/**
	 * Must be set before reading for local joins to be rebuilt; while it is null, performRead adds
	 * no joins to myJoins.
	 */
	public static nJoinInfoFactory myJoinFactory;
	@Override
	public nEvent createInstance()
	{
		return new nStoreStatus();
	}

	nStoreStatus() {
		super(110);
	}

	public nStoreStatus(byte aReqType)
	{
		this();
		reqType=aReqType;
	}
	public int getReqType()
	{
		return reqType;
	}
	public void setReqType(byte reqType)
	{
		this.reqType=reqType;
	}
	
	/**
	 * Takes its values from the channel here. performWrite later needs myACLs, myJoins and
	 * myRemoteJoins to be non-null whenever myAttribs is.
	 */
	public nStoreStatus(byte aReqType,nChannelList aChannel)
	{
		this(aReqType);
		myLastEID=aChannel.getLastEID();
		myStartEID=aChannel.getFirstEID();
		myAttribs=aChannel.getAttributes();
		myNoEvents=aChannel.getNumberOfEvents();
		myACLs = aChannel.getACL();
		needToStore=aChannel.needToStore();
		hasInterest=aChannel.hasInterest();
		myJoins=aChannel.loadJoinInfo();
		myRemoteJoins=aChannel.loadRemoteJoinInfo();
	}
	
	/**
	 * Adds the two optional parts, the update vector and the channel's named subscribers, which
	 * flags bits 1 and 2 announce.
	 */
	public nStoreStatus(byte aReqType,nChannelList aChannel,Vector<Object> aV)
	{
		this(aReqType,aChannel);
		myUpdateVector=aV;
		myNamedManager = aChannel.setupNamedObjects();		
	}
	
	public boolean isNeedToStore()
	{
		return needToStore;
	}

	public void setNeedToStore(boolean needToStore)
	{
		this.needToStore = needToStore;
	}

	public boolean isHasInterest()
	{
		return hasInterest;
	}

	public void setHasInterest(boolean hasInterest)
	{
		this.hasInterest = hasInterest;
	}

	public nChannelAttributes getAttributes()
	{
		return myAttribs;
	}
	public void setLastEID(long aLastEID)
	{
		myLastEID=aLastEID;
	}
	public long getLastEID()
	{
		return myLastEID;
	}
	public SortedVector getNamedObjects()
	{
		return myNamedManager;
	}

	public void setupNamedObjects(nChannelList aChList)
	{
		myNamedManager = aChList.setupNamedObjects();
	}

	public fAclList getACL()
	{
		return myACLs;
	}

	/**
	 * True only for MASTER_FINISH_REQ, which on a received event comes from bit 16 of the flags
	 * byte.
	 */
	public boolean isRecoveryComplete()
	{
		return reqType==MASTER_FINISH_REQ;
	}
	
	public long getStartEID()
	{
		return myStartEID;
	}

	public void setStartEID(long aStartEID)
	{
		myStartEID = aStartEID;
	}
	/**
	 * @see nSynchronous#performWrite(fEventOutputStream)
	 */
	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		// The leading boolean says whether any state follows. Without attributes nothing else is
		// written, and the reader treats the event as MASTER_STATUS_END_REQ.
		aStream.writeBoolean(myAttribs!=null);
		if (myAttribs!=null)
		{
			myAttribs.writeExternal(aStream);
			aStream.writeLong(myLastEID);
			aStream.writeLong(myNoEvents);
			aStream.writeLong(myStartEID);
			boolean hasRemoteJoins = myRemoteJoins.size()>0;
			// Bit values: 1 update vector, 2 named objects, 4 interest, 8 store, 16 finish, 32
			// remote joins, 64 status request. For example, an update vector with interest on a
			// MASTER_FINISH_REQ gives 1+4+16 = 21.
			byte flags =0;
			if (myUpdateVector!=null)
				flags++;
			if (myNamedManager!=null)
				flags+=2;
			if (hasInterest)
				flags+=4;
			if (needToStore)
				flags+=8;
			if (reqType==MASTER_FINISH_REQ)
				flags+=16;
			if (hasRemoteJoins)
				flags+=32;
			if (reqType==MASTER_STATUS_REQ)
				flags+=64;
			aStream.writeByte(flags);
			// The order of the writes below must match the read order in performRead, because
			// nothing on the stream marks where each part begins.
			if (myUpdateVector!=null)
				writeUpdateVector(aStream);
			if (myNamedManager!=null)
				writeNamedObjects(aStream);
			myACLs.writeExternal(aStream);
			aStream.writeInt(myJoins.size());
			for (int i=0;i<myJoins.size();i++)
			{
				((fExternalable) myJoins.elementAt(i)).writeExternal(aStream);
			}			
			if (hasRemoteJoins)
				writeRemoteJoins(aStream);

		}
	}

	@Override
	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		if (aStream.readBoolean())
		{
			myAttribs = new nChannelAttributes();
			myAttribs.readExternal(aStream);
			myLastEID=aStream.readLong();
			myNoEvents=aStream.readLong();
			myStartEID=aStream.readLong();
			byte bt = aStream.readByte();
			boolean namedObjects = ((bt & 2) !=0);
			hasInterest=((bt & 4) !=0);
			needToStore=((bt & 8) !=0);
			// Bit 16 picks finish versus start, and bit 64 then overrides with MASTER_STATUS_REQ.
			// A flags byte of 80 (16+64) therefore reads as MASTER_STATUS_REQ.
			reqType=((bt & 16) ==0) ? MASTER_START_REQ : MASTER_FINISH_REQ;
			boolean hasRemoteJoins=((bt & 32) !=0);	
			this.reqType=((bt & 64) ==0) ? reqType :MASTER_STATUS_REQ;
			if ((bt & 1) !=0)
				readUpdateVector(aStream);
			if (namedObjects)
				readNamedObjects(aStream);
			myACLs = new fAclList();
			myACLs.readExternal(aStream);
			int iJoins = aStream.readInt();
			// An existing list is appended to rather than replaced, so joins already held by this
			// instance are kept.
			if (myJoins==null)
			{
				myJoins= new Vector<nJoinHandler>();
			}
			for (int i=0;i<iJoins;i++)
			{
				if (myJoinFactory!=null)
				{
					try
					{
						// A join whose creation throws is left out, so myJoins may end up with
						// fewer entries than iJoins.
						nJoinHandler ji = (nJoinHandler) myJoinFactory.createJoinInfo(aStream);
						myJoins.add(ji);
					}
					catch (Exception e)
					{
					}
				}
			}
			if (hasRemoteJoins)
				readRemoteJoins(aStream);	
		}
		else
		{
			this.reqType=MASTER_STATUS_END_REQ;
		}

	}


	/**
	 * Each remote join is preceded by its own flags byte: 1 for the cluster subclass, 2 if the
	 * interest manager created it. readRemoteJoins uses this byte to pick the class and restore
	 * the flag.
	 */
	private void writeRemoteJoins(fEventOutputStream aStream) throws IOException
	{
		aStream.writeInt(myRemoteJoins.size());
		for (int i=0;i<myRemoteJoins.size();i++)
		{
			byte flags=0;
			nRemoteJoinEventHandler jh = (nRemoteJoinEventHandler) myRemoteJoins.elementAt(i);
			if (jh instanceof nRemoteClusterJoinEventHandler)
			{
				flags++;
			}
			if (jh.wasCreatedByInterestManager())
			{
				flags+=2;
			}
			aStream.writeByte(flags);
			jh.writeExternal(aStream);
		}
		
	}

	private void writeNamedObjects(fEventOutputStream aStream) throws IOException
	{
		aStream.writeInt(myNamedManager.size());
		for(int i=0;i<myNamedManager.size();i++)
		{
			fExternalable bo = (fExternalable) myNamedManager.elementAt(i);
			bo.writeExternal(aStream);
		}
		
	}

	/**
	 * Each element gets a tag byte followed by its value: 0 Integer, 1 Long, 2 fBitOffSet. A bit
	 * set writes its offset, size, array length, then each long.
	 */
	private void writeUpdateVector(fEventOutputStream aStream) throws IOException
	{
		aStream.writeInt(myUpdateVector.size());
		for(int i=0;i<myUpdateVector.size();i++)
		{
			Object obj = myUpdateVector.elementAt(i);
			if (obj instanceof Integer)
			{
				aStream.writeByte((byte) 0);
				aStream.writeInt((Integer) obj);
			}
			else if (obj instanceof Long)
			{
				aStream.writeByte((byte)1);
				aStream.writeLong((Long) obj);
			}
			else if (obj instanceof  fBitOffSet)
			{
				aStream.writeByte((byte)2);
				fBitOffSet bs = (fBitOffSet) obj;
				aStream.writeLong(bs.getOffset());
				aStream.writeInt(bs.size());
				aStream.writeInt(bs.getData().length);
				for(int j=0;j<bs.getData().length;j++)
				{
					aStream.writeLong(bs.getData()[j]);
				}
			}
		}
	}
	

	private void readRemoteJoins(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		int iSize = aStream.readInt();
		myRemoteJoins= new Vector<nJoinHandler>();
		for (int i=0;i<iSize;i++)
		{
			byte flags = aStream.readByte();
			boolean isCluster=(flags &0x01) != 0;
			boolean wasCreatedByIM=(flags&0x02)!=0;
			nJoinHandler jh;
			if (isCluster)
				jh= new nRemoteClusterJoinEventHandler();
			else
				jh= new nRemoteJoinEventHandler();
			jh.readExternal(aStream);
			jh.setCreatedByInterestManager(wasCreatedByIM);
			myRemoteJoins.add(jh);
		}
	}

	/**
	 * A count of zero leaves myNamedManager as it was, which is null on a fresh instance. Each
	 * entry is read as an nNamedSubscriber, and one the sorted vector rejects is dropped.
	 */
	private void readNamedObjects(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		int len = aStream.readInt();
		if (len!=0)
		{
			myNamedManager = new SortedVector();
			for(int i=0;i<len;i++)
			{
				fExternalable bo = new nNamedSubscriber();
				bo.readExternal(aStream);
				try
				{
					myNamedManager.add((SortedObject) bo);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private void readUpdateVector(fEventInputStream aStream) throws IOException
	{
		myUpdateVector = new Vector<Object>();
		int len = aStream.readInt();
		for(int i=0;i<len;i++)
		{
			byte nextId=aStream.readByte();
			switch (nextId)
			{
				case 0:
					myUpdateVector.addElement(aStream.readInt());
					break;
				case 1:
					myUpdateVector.addElement(aStream.readLong());
					break;
				case 2:
					long offset = aStream.readLong();
					int size = aStream.readInt();
					int len2 = aStream.readInt();
					long[] data = readLongs(aStream, len2);
					myUpdateVector.addElement(new fBitOffSet(offset, size, data));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Rejects a negative length, then grows the array as longs actually arrive rather than
	 * allocating the declared length up front. For len 3000 the array starts at 1024, grows to
	 * 2048 at j=1024, then to 3000 at j=2048.
	 */
	private static long[] readLongs(fEventInputStream aStream, int len) throws IOException
	{
		if (len < 0)
		{
			throw new IOException("Invalid array length " + len);
		}
		long[] data = new long[Math.min(len, 1024)];
		for(int j=0;j<len;j++)
		{
			if (j == data.length)
			{
				data = Arrays.copyOf(data, (int) Math.min(len, 2L * data.length));
			}
			data[j] = aStream.readLong();
		}
		return data;
	}

	public long getNumberOfEvents()
	{
		return myNoEvents;
	}

	public Vector<Object> getUpdateVector()
	{
		return myUpdateVector;
	}
	
	public Vector<nJoinHandler> getJoins()
	{
		return myJoins;
	}

	public Vector<nJoinHandler> getRemoteJoins()
	{
		return myRemoteJoins;
	}
}

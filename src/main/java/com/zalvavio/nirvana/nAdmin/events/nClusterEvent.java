/*
 * Carries a command between realms of a cluster, optionally wrapping another event along with a
 * subject, name, lattice member, source realm and connection id, and serialises them through
 * performWrite and performRead. Each instance draws a request id from a static counter in nextId.
 * setUpId seeds that counter; its byte variant confines it to a block of 2^24 ids derived from a
 * unique realm id and wraps back to the block start when the block runs out. On the wire the
 * command is followed by an int bitmask saying which optional parts follow, then those parts in a
 * fixed order that performRead mirrors.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fGenerateUniqueId;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents an event sent between realms in a cluster.
 * <p>
 * This class is used for several different actions such as connecting,
 * resetting and handling data.
 * </p>
 */
public final class nClusterEvent extends nSynchronous
{
	/**
	 * Static factory that performRead uses to create the embedded event from its written id;
	 * setupClusterFactory must set it before an event carrying an embedded event is read.
	 */
	public static fBaseEventFactory myFactory;
	/**
	 * Command codes held in myCommand; only sStartMulticast changes the wire layout, by appending
	 * myConfig after all flagged parts.
	 */
	public static final int sConnect = 0;
	public static final int sReset = 1;
	public static final int sResend = 2;
	public static final int sAck = 3;
	public static final int sPublish = 4;
	public static final int sData = 5;
	public static final int sStatus = 6;
	public static final int sRequestVote = 7;
	public static final int sVote = 8;
	public static final int sLatticeUpdate = 9;
	public static final int sMaster = 10;
	public static final int sConfigRequest = 11;
	public static final int sStateChange = 12;
	public static final int sHeartBeat = 13;
	public static final int sPing = 14;
	public static final int sRecovery = 15;
	public static final int sClientControl = 16;
	public static final int sConnectionInSync = 17;
	public static final int sStartMulticast = 18;

	/**
	 * Presence bits summed into the int written after the command; each is a distinct power of
	 * two, so the additions in performWrite act as bitwise OR. The debug, state, broadcast and
	 * ignore-ACL bits carry no payload of their own.
	 */
	private static final int bsEvent = 1;
	private static final int bsSubject = 2;
	private static final int bsVote = 4;
	private static final int bsUpdate = 8;
	private static final int bsSRealm = 16;
	private static final int bsDebug = 32;
	private static final int bsState = 64;
	private static final int bsBCast = 128;
	private static final int bsSrcCon = 256;
	private static final int bsClusterId = 512;
	private static final int uniqueRealmByteId = 1024;
	private static final int bsIgnoreAcl = 2048;

	/**
	 * Holds the next available request ID
	 */
	private static AtomicInteger myClusterRequestId = new AtomicInteger(-1);
	/**
	 * Exclusive upper bound of the realm's id block, or -1 when no block is set, which turns off
	 * wrapping in nextId.
	 */
	private static volatile int maxClusterRequestId = -1;
	/**
	 * First id of the block, handed out again by nextId when it wraps.
	 */
	private static volatile int initialClusterRequestId = -1;

	private String myRequestingRealm;
	private int myCommand;
	private nEvent myEvent;
	private fSubject mySubject;
	private String myVote;
	private nLatticeMember myUpdate;
	private boolean isBcast = false;
	private String mySourceRealm;
	private String mySourceConId;
	private boolean debug = false;
	private boolean isStateEvent;
	private long myClusterId;
	private byte myUniqueRealmId;
	private fMulticastConfig myConfig;

	public static void setupClusterFactory(fBaseEventFactory aFactory)
	{
		myFactory = aFactory;
	}

	public static void setUpId(String aName)
	{
		// compareAndSet only succeeds while the counter still holds its initial -1, so a second
		// call, or one made after the realm-id variant has seeded the counter, changes nothing.
		int aClusterId = fGenerateUniqueId.generate(aName);

		myClusterRequestId.compareAndSet(-1, aClusterId);
	}
	
	/**
	 * Restricts the request ids to the range reserved for the given unique realm id.
	 */
	public static void setUpId(String aName, byte aUniqueRealmID)
	{
		// Only 1 to 127 pass, since a Java byte is signed; zero or negative ids are logged and
		// leave the counter untouched.
		if(aUniqueRealmID<=0)
		{
			if(fLogger.canLog(fLogger.sWarning))
			{
				fLogger.println(fLogger.sWarning, "nClusterEvent > Invalid cluster UID : "+aUniqueRealmID);
			}
			return;
		}
		// The realm id fills the top byte, giving a block of 2^24 ids: id 3 yields 0x03000000 to
		// 0x03FFFFFF with the bound at 0x04000000, while id 127 yields a bound of 0x80000000,
		// which is negative as an int and is why nextId compares unsigned.
		int aClusterId = ((int)aUniqueRealmID)<<24 ;
		int aMaxClusterId = ((aUniqueRealmID+1))<<24 ;

		// The three fields are set under the same class lock that nextId's wrap step takes, so
		// that step sees all three from one call.
		synchronized (nClusterEvent.class)
		{
			maxClusterRequestId = aMaxClusterId;
			initialClusterRequestId = aClusterId;
			// set rather than compareAndSet, so this call overrides any earlier seed.
			myClusterRequestId.set(aClusterId);
			if(fLogger.canLog(fLogger.sAudit))
			{
				fLogger.println(fLogger.sAudit, "nClusterEvent > Setting UniqueRealmID to "+aUniqueRealmID);
			}
		}
	}

	public nEvent createInstance()
	{
		return new nClusterEvent();
	}

	public nClusterEvent()
	{
		super(nEventFactory.CLUSTER_EVENT);
	}

	public nClusterEvent(nClusterEvent aSource)
	{
		super(nEventFactory.CLUSTER_EVENT);
		// Only references are copied; myClusterId is reset to -1, myUniqueRealmId, debug,
		// isStateEvent and myConfig are not taken from aSource, and a fresh request id is drawn.
		myCommand = aSource.myCommand;
		myEvent = aSource.myEvent;
		mySubject = aSource.mySubject;
		myVote = aSource.myVote;
		myUpdate = aSource.myUpdate;
		isBcast = aSource.isBcast;
		mySourceRealm = aSource.mySourceRealm;
		mySourceConId = aSource.mySourceConId;
		// The acknowledgement flag and the mark follow the embedded event.
		if (myEvent != null)
		{
			isSync = myEvent.isSynchronous();
		}
		if (myEvent != null && myEvent.isMarked())
		{
			setMarked();
		}
		setRequestId(nextId());
		myClusterId = -1;
	}

	public nClusterEvent(int aCommand, nClusterEvent aParent)
	{
		// Takes aParent's request id and cluster request id and draws nothing from the counter, so
		// both events carry the same ids.
		super(nEventFactory.CLUSTER_EVENT, aParent.getRequestId());
		myCommand = aCommand;
		myClusterId = aParent.getClusterRequestId();
	}

	public nClusterEvent(int aCommand, String aName)
	{
		super(nEventFactory.CLUSTER_EVENT);
		// myVote holds the name that getName returns.
		myVote = aName;
		myCommand = aCommand;
		myClusterId = -1;
		setRequestId(nextId());
	}
	
	public nClusterEvent(fMulticastConfig aConfig)
	{
		super(nEventFactory.CLUSTER_EVENT);
		// Choosing sStartMulticast makes performWrite write myConfig, so this constructor is the
		// one that supplies it.
		myCommand = sStartMulticast;
		myConfig = aConfig;
		myClusterId = -1;
		setRequestId(nextId());
	}

	public nClusterEvent(int aCommand, String aName, byte aRealmID)
	{
		super(nEventFactory.CLUSTER_EVENT);
		myVote = aName;
		myCommand = aCommand;
		myClusterId = -1;
		myUniqueRealmId = aRealmID;
		setRequestId(nextId());
	}

	public nClusterEvent(int aCommand, nLatticeMember aMember)
	{
		super(nEventFactory.CLUSTER_EVENT);
		myUpdate = aMember;
		myCommand = aCommand;
		myClusterId = -1;
		setRequestId(nextId());
	}

	public nClusterEvent(int aCommand, nEvent aEvent)
	{
		super(nEventFactory.CLUSTER_EVENT);
		setRequestId(nextId());
		myCommand = aCommand;
		myEvent = aEvent;
		// isSync copies the embedded event's flag; setSynchronous can override it afterwards.
		if (myEvent != null)
		{
			isSync = myEvent.isSynchronous();
		}
		if (myEvent != null && myEvent.isMarked())
		{
			setMarked();
		}
		myClusterId = -1;
	}

	public void setSource(String aSource)
	{
		mySourceRealm = aSource;
	}

	public String getSource()
	{
		return mySourceRealm;
	}

	/**
	 * Sets whether this is an acknowledgeable event.
	 * 
	 * @param flag
	 *            <code>true</code> If this is an acknowledgeable event.
	 *            <code>false</code> If this is <strong>not</strong> a
	 *            acknowledgeable event.
	 */
	public void setSynchronous(boolean flag)
	{
		isSync = flag;
	}

	/**
	 * Gets the name of the source of the event
	 */
	public String getName()
	{
		return myVote;
	}

	/**
	 * Gets the event being carried by this event.
	 * 
	 * @return The embedded event.
	 */
	public nEvent getEvent()
	{
		return myEvent;
	}

	/**
	 * Gets the command that this event is carrying.
	 * 
	 * @return The command for this event.
	 */
	public int getCommand()
	{
		return myCommand;
	}
	
	public fMulticastConfig getConfig()
	{
		return myConfig;
	}

	/**
	 * Gets the Subject of this event in an internal form.
	 * 
	 * @return The Subject for this event.
	 */
	public fSubject getSubject()
	{
		return mySubject;
	}

	public void setSubject(fSubject aSubject)
	{
		mySubject = aSubject;
	}

	public boolean isBcast()
	{
		return isBcast;
	}

	public void setBcast(boolean isBcast)
	{
		this.isBcast = isBcast;
	}

	public String getRemoteId()
	{
		return mySourceConId;
	}

	public void setRemoteId(String aSource)
	{
		mySourceConId = aSource;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isStateEvent()
	{
		return isStateEvent;
	}

	public void setStateEvent(boolean isStateEvent)
	{
		this.isStateEvent = isStateEvent;
	}

	public long getClusterRequestId()
	{
		return myClusterId;
	}

	public void setClusterRequestId(long aID)
	{
		myClusterId = aID;
	}

	public void setEvent(fBaseEvent aEvent)
	{
		// The argument must be an nEvent or the cast throws ClassCastException; unlike the
		// constructors this leaves isSync unchanged.
		myEvent = (nEvent) aEvent;
		if (myEvent != null && myEvent.isMarked())
		{
			setMarked();
		}
	}

	public nLatticeMember getUpdate()
	{
		return myUpdate;
	}

	public void setName(String aName)
	{
		myVote = aName;
	}
	
	public byte getUniqueRealmId() {
		return myUniqueRealmId;
	}

	public void setUniqueRealmId(byte aUniqueRealmId) {
		myUniqueRealmId = aUniqueRealmId;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nSynchronous#performWrite(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		// The bitmask is built first because performRead needs it before any optional part; an
		// event with an embedded event and a source realm and no cluster id gives 1 + 16 = 17.
		int bs = 0;
		if (myEvent != null)
		{
			bs += bsEvent;
		}
		if (mySubject != null)
		{
			bs += bsSubject;
		}
		if (myVote != null)
		{
			bs += bsVote;
		}
		if (myUpdate != null)
		{
			bs += bsUpdate;
		}
		if (mySourceRealm != null)
		{
			bs += bsSRealm;
		}
		if (debug)
		{
			bs += bsDebug;
		}
		if (isStateEvent)
		{
			bs += bsState;
		}
		if (isBcast)
		{
			bs += bsBCast;
		}
		if (mySourceConId != null)
		{
			bs += bsSrcCon;
		}
		// -1 means no cluster request id, so the long is written only when one is set.
		if (myClusterId != -1)
		{
			bs += bsClusterId;
		}
		// 0 is treated as unset, so a zero realm id is never written.
		if(myUniqueRealmId != 0)
		{
			bs += uniqueRealmByteId;
		}
		if(getIgnoreACL())
		{
			bs += bsIgnoreAcl;
		}
		// The write order from here on must stay identical to the read order in performRead.
		aStream.writeInt(myCommand);
		aStream.writeInt(bs);
		if (myEvent != null)
		{
			// The event id goes first so the reader can ask myFactory for the right class before
			// reading its body.
			aStream.writeInt(myEvent.getId());
			myEvent.writeExternal(aStream);
		}
		if (mySubject != null)
		{
			mySubject.writeExternal(aStream);
		}
		if (myVote != null)
		{
			aStream.writeString(myVote);
		}
		if (myUpdate != null)
		{
			myUpdate.writeExternal(aStream);
		}
		if (mySourceRealm != null)
		{
			aStream.writeString(mySourceRealm);
		}
		if (mySourceConId != null)
		{
			aStream.writeString(mySourceConId);
		}
		if (myClusterId != -1)
		{
			aStream.writeLong(myClusterId);
		}
		if(myUniqueRealmId != 0)
		{
			aStream.writeByte(myUniqueRealmId);
		}
		// No bit marks the config; its presence follows from the command alone, so myConfig must
		// be non-null whenever the command is sStartMulticast.
		if (myCommand == sStartMulticast)
		{
			myConfig.writeExternal(aStream);
		}
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nSynchronous#performRead(com.zalvavio.foundation.io.fEventInputStream)
	 */
	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
		myCommand = aStream.readInt();
		int bs = aStream.readInt();
		// Flag-only bits are decoded at once; each remaining bit gates one read, in the same order
		// as performWrite.
		isStateEvent = ((bs & bsState) != 0);
		isBcast = ((bs & bsBCast) != 0);
		debug = ((bs & bsDebug) != 0);
		setIgnoreACL(((bs & bsIgnoreAcl) != 0));
		if ((bs & bsEvent) != 0)
		{
			int aClazz = aStream.readInt();
			myEvent = (nEvent) myFactory.getEvent(aClazz);
			myEvent.readExternal(aStream);
			// A synchronous embedded event is given this event's request id, as read by
			// super.performRead.
			if (myEvent instanceof nSynchronous)
			{
				((nSynchronous) myEvent).setRequestId(getRequestId());
			}
		}
		else
		{
			myEvent = null;
		}
		if ((bs & bsSubject) != 0)
		{
			mySubject = new fSubject();
			mySubject.readExternal(aStream);
		}
		if ((bs & bsVote) != 0)
		{
			myVote = aStream.readString();
		}
		if ((bs & bsUpdate) != 0)
		{
			myUpdate = new nLatticeMember();
			myUpdate.readExternal(aStream);
		}
		if ((bs & bsSRealm) != 0)
		{
			mySourceRealm = aStream.readString();
		}
		// An absent connection id becomes an empty string rather than null, so writing this
		// instance again sets bsSrcCon and writes that empty string.
		if ((bs & bsSrcCon) != 0)
		{
			mySourceConId = aStream.readString();
		}
		else
		{
			mySourceConId = "";
		}
		// Without the bit the field keeps its current value; apart from myEvent and mySourceConId,
		// no field is cleared when its bit is absent.
		if ((bs & bsClusterId) != 0)
		{
			myClusterId = aStream.readLong();
		}
		if ((bs & uniqueRealmByteId) != 0)
		{
			myUniqueRealmId = aStream.readByte();
		}
		if (myCommand == sStartMulticast)
		{
			myConfig = new fMulticastConfig();
			myConfig.readExternal(aStream);
		}
	}

	/**
	 * gets the next available id for a request
	 * 
	 * @return the next available id for a request
	 */
	private static int nextId()
	{
		// Takes the next id without locking; only an id at or past the bound, compared unsigned,
		// enters the locked check.
		int result = myClusterRequestId.getAndIncrement();
		if (maxClusterRequestId != -1 && Integer.compareUnsigned(result, maxClusterRequestId) >= 0)
		{
			synchronized (nClusterEvent.class)
			{
				//check it again
				result = myClusterRequestId.getAndIncrement();
				if (Integer.compareUnsigned(result, maxClusterRequestId) >= 0)
				{
					myClusterRequestId.set(initialClusterRequestId+1);
					result = initialClusterRequestId;
				}
			}
		}

		return result;

	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		String retVal = "";
		retVal += "\n" + "nClusterEvent " + "\nMy Command = " + myCommand;
		retVal += "\n" + "State Event = " + isStateEvent;
		retVal += "\n" + "Bcast Event = " + isBcast;
		retVal += "\n" + "Ignore ACL = " + getIgnoreACL();
		retVal += "\n" + "BS Event = " + bsEvent;
		if (myEvent != null) retVal += "\n" + "BS Event = " + myEvent.toString();
		retVal += "\n" + "Unique realm id = "+myUniqueRealmId;
		retVal += "\n" + "Request ID = "+myUniqueRequestId;
		return retVal;
	}

	public void setRequestingRealm(String myRequestingRealm)
	{
		this.myRequestingRealm = myRequestingRealm;
	}

	public String getRequestingRealm()
	{
		return myRequestingRealm;
	}
}

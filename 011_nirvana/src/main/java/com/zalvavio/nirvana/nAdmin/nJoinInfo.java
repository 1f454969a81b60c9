package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.util.Vector;

/**
 * nJoinInfo. 
 * <p>
 * This class implements the fExternalable interface
 */
public class nJoinInfo implements fExternalable
{
	/**
	 * Default internal constructor. Allows the class to be serialised.
	 */
	public nJoinInfo() {
	}

	/**
	 * Constructor.
	 * @param aChannelName the name of the channel
	 */
	public nJoinInfo(String aChannelName)
	{
		myChannelName = aChannelName;
	}

	/**
	 * Gets the inbound join details.
	 * @return the list of inbound join details
	 * @see com.zalvavio.nirvana.nAdmin.nJoinDetails
	 */
	public Vector getInboundInfo()
	{
		// Returns the live list, not a copy, so changes a caller makes show up in what
		// writeExternal sends.
		return myInboundInfo;
	}

	/**
	 * Gets the outbound join details.
	 * @return the list of outbound join details
	 * @see com.zalvavio.nirvana.nAdmin.nJoinDetails
	 */	
	public Vector getOutboundInfo()
	{
		return myOutboundInfo;
	}
	
	/**
	 * Adds inbound join details.
	 * @param aDetails the inbound join details
	 */
	public void addInbound(nJoinDetails aDetails)
	{
		myInboundInfo.addElement(aDetails);
	}
	
	/**
	 * Gets the channel name.
	 * @return the channel name
	 */
	public String getChannelName()
	{
		return myChannelName;
	}

	/**
	 * Returns a string version of this nJoinInfo
	 */
	public String toString()
	{
		return getChannelName();
	}

	/**
	 * Adds outbound join details.
	 * @param aDetails an instance of com.zalvavio.nirvana.nAdmin.nJoinDetails
	 * @see com.zalvavio.nirvana.nAdmin.nJoinDetails
	 */
	public void addOutbound(nJoinDetails aDetails)
	{
		myOutboundInfo.addElement(aDetails);
	}	

	/**
	 * Deserialise this nJoinInfo 
	 *
	 * @param aStream event stream this nJoinInfo is read from
	 */
	public void readExternal(fEventInputStream aStream) throws java.io.IOException
	{
		myChannelName = aStream.readString();
		// Outbound details are read before inbound, the same order writeExternal writes them;
		// changing either side alone would swap the two lists.
		int i = aStream.readInt();
		nJoinDetails myDetails=null;
		// Details are appended to the existing lists, which are not cleared first.
		for(int x=0;x<i;x++)
		{
			myDetails = new nJoinDetails();
			myDetails.readExternal(aStream);
			myOutboundInfo.addElement(myDetails);
		}
		i = aStream.readInt();
		for(int x=0;x<i;x++)
		{
			myDetails = new nJoinDetails();
			myDetails.readExternal(aStream);
			myInboundInfo.addElement(myDetails);
		}
	}
	
	/**
	 * Serialise this nJoinInfo 
	 *
	 * @param aStream event stream this nJoinInfo is written to
	 */
	public void writeExternal(fEventOutputStream aStream) throws java.io.IOException 
	{
		aStream.writeString(myChannelName);
		aStream.writeInt(myOutboundInfo.size());
		for(int x=0;x<myOutboundInfo.size();x++)
		{
			nJoinDetails myDetails = (nJoinDetails)myOutboundInfo.elementAt(x);
			myDetails.writeExternal(aStream);
		}
		aStream.writeInt(myInboundInfo.size());
		for(int x=0;x<myInboundInfo.size();x++)
		{
			nJoinDetails myDetails = (nJoinDetails)myInboundInfo.elementAt(x);
			myDetails.writeExternal(aStream);
		}
	}

	/**
	 * Gets the size of the serialised nJoinInfo. 
	 * 
	 * @return the size
	 */
	public int getSize()
	{
		int i=0;
		// Four bytes for the string length plus one per character of the name, then four for each
		// count. Example: channel "abc" with no details gives 4+3+4+4 = 15. Throws
		// NullPointerException if the name was never set.
		i = i + 4 + myChannelName.length();
		i = i + 4;
		for(int x=0;x<myOutboundInfo.size();x++)
		{
			nJoinDetails myDetails = (nJoinDetails)myOutboundInfo.elementAt(x);
			i=i+myDetails.getSize();
		}
		i=i+4;
		for(int x=0;x<myInboundInfo.size();x++)
		{
			nJoinDetails myDetails = (nJoinDetails)myInboundInfo.elementAt(x);
			i=i+myDetails.getSize();
		}
		return i;
	}

	/** the channel name */
	private String         myChannelName;
	/** the inbound join details */
	private final Vector   myInboundInfo = new Vector();
	/** the outbound join details */
	private final Vector   myOutboundInfo = new Vector();
}

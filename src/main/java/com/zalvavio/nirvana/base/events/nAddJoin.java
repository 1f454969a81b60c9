/*
 * Asks for a join from one channel to a destination channel. It carries a hop count, a selector
 * and four boolean settings. The wire order is: superclass fields, hop count, one flag byte,
 * selector, then the destination's own attributes. performRead and performWrite must keep that
 * order and the same bit values.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nAddJoin extends nCachedChannelAttributes
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.23 $";

	private boolean canRoute;
	private boolean allowPurge;
	private String mySelector;
	private int myHopCount;
	private nChannelAttributes myDestination;
	private boolean isArchival;
	/**
	 * Not set by either constructor; it travels only in bit 0x08 of the flag byte.
	 */
	private boolean requestedFromInterestManager = false;

	@Override
	public nEvent createInstance()
	{
	    return new nAddJoin();
	}

	public nAddJoin()
	{
		super();
	}
	public nAddJoin( nChannelAttributes na, nChannelAttributes dest, int hops, boolean cr, String selector, boolean allowPurge, boolean isArchival )
	{
		super(nEventFactory.ADD_JOIN,na.getUniqueId());

		// A null destination is only logged; the object is still built.
		if (dest == null)
		{
			fLogger.log.report(fLogger.sFailure,"Null destination for join on "+na.getName());
		}
		
		try
		{
		  myDestination = dest;
		}
		catch ( Exception e )
		{
			fLogger.log.report(fLogger.sFailure,"Error occured while adding join on :"+na.getName()+" : "+e.toString());
		}

		mySelector = selector;
		myHopCount = hops;
		canRoute = cr;
		this.allowPurge = allowPurge;
		this.isArchival = isArchival;
	}
	
	public boolean isRequestFromInterestManager() {
        return requestedFromInterestManager;
    }

    public void setRequestedFromInterestManager(boolean requestedFromInterestManager) {
        this.requestedFromInterestManager = requestedFromInterestManager;
    }
	
	/**
     * @return the isArchival
     */
    public boolean isArchival() {
        return isArchival;
    }

    /**
     * @param isArchival the isArchival to set
     */
    public void setArchival(boolean isArchival) {
        this.isArchival = isArchival;
    }

	public int getHopCount()
	{
		return myHopCount;
	}
	public boolean canRoute()
	{
		return canRoute;
	}
	public String getSelector()
	{
		return mySelector;
	}
	public nChannelAttributes getDestination()
	{
		return myDestination;
	}
	public boolean allowPurge()
	{
		return allowPurge;
	}
	protected void performRead( fEventInputStream stm )
		throws IOException, java.lang.ClassNotFoundException
	{
		super.performRead(stm);
		myHopCount = stm.readInt();
		// Bits map as 0x01 canRoute, 0x02 allowPurge, 0x04 isArchival and 0x08
		// requestedFromInterestManager, matching the sums built in performWrite.
		byte flags = stm.readByte();
		canRoute = false;
		allowPurge = false;
		canRoute = (flags & 0x01) != 0;
		allowPurge = (flags & 0x02) != 0;
        isArchival = (flags & 0x04) != 0;
        requestedFromInterestManager = (flags & 0x08) != 0;

		mySelector = stm.readString();

		// A fresh attributes object is always built for the destination. It is read last, so it
		// must stay last in performWrite.
		myDestination = new nChannelAttributes();
		myDestination.readExternal(stm);

	}
	protected void performWrite( fEventOutputStream stm )
		throws IOException
	{
		super.performWrite(stm);
		stm.writeInt(myHopCount);
		// Each setting adds its bit once, so the byte equals the OR of the bits; canRoute plus
		// isArchival gives 5.
		byte canRoutVal = 0;
		if (canRoute)
			canRoutVal += 1;
		if (allowPurge)
			canRoutVal += 2;
        if (isArchival)
            canRoutVal += 4;
        if (requestedFromInterestManager)
            canRoutVal += 8;
		stm.writeByte(canRoutVal);
		stm.writeString(mySelector);
		
		myDestination.writeExternal(stm);
	}
}

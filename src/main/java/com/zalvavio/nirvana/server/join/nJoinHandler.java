/*
 * Abstract base for join handlers that run as monitor engines: each is identified by its key
 * string, which drives equality, ordering and toString, so handlers can sit in sorted collections
 * and be matched by a plain String key. Subclasses supply writing, lifecycle and EID methods,
 * while this class wraps outgoing events as nPublishedJoin copies that record the path the event
 * has travelled. Selector and filter are read and written under the handler's monitor.
 */
package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.io.nGenericMonitorEngine;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;
import com.zalvavio.nirvana.server.tlr;

abstract public class nJoinHandler extends nGenericMonitorEngine implements SortedObject, fExternalable
{
    /**
     * Key and hop count are package-private and set by subclasses; every comparison dereferences
     * myKey, so it must be set before the handler is compared or stored.
     */
    String myKey;
    int myHopCount;
    protected boolean isArchival = false;
    protected boolean channelsExist = true;
    private boolean hasInterest = false;
    private String mySelector;
    protected fFilter myFilter = null;
    
    
    public nJoinHandler(nRegisteredChannels engineId, String engineName, boolean archival)
    {
        super(engineId, engineName, archival);
    }
    
    public abstract int write(nEvent evt);
    
    public abstract void destroy();
    
    public abstract nChannelAttributes getDestination();
    public abstract nChannelAttributes getSource();
    public abstract long getLastEID();
    public abstract long getLastAck();
    public abstract void close();
    public abstract void restart();

    public final synchronized String getSelector()
    {
    	return mySelector;
    }
    
    public final synchronized void setSelector(String aSelector)
    {
    	mySelector=aSelector;
    }
    
    public boolean channelsExist()
    {
        return channelsExist;
    }
    
    /**
     * Does nothing by default; nJoinConnectionManager calls it with the EID from a restart
     * request, so subclasses that can rewind override it.
     */
    public void reset(long l)
    {
    }
    
    public final boolean equals(long aThatObj)
    {
        return false;
    }

    public final boolean lessThan(long aThatObj)
    {
        return false;
    }

    /**
     * True when this key compares greater than the argument's key.
     */
    public final boolean lessThan(Object aThatObj)
    {
        return compare(aThatObj) > 0;
    }

    /**
     * Equal to another handler or a String with the same key; any other type is unequal because
     * compare then returns 1.
     */
    @Override
    public final boolean equals(Object aThatObj)
    {
        return compare(aThatObj) == 0;
    }
    
    public boolean wasCreatedByInterestManager()
    {
        return false;
    }
    
    public void setCreatedByInterestManager(boolean created)
    {
    }

    public final String getKey(){
        return myKey;
    }
    
    public boolean allowPurgeRequests(){
        return false;
    }
    
    public boolean isArchival(){
        return isArchival;
    }
    
    @Override
    public final String toString()
    {
        return myKey;
    }

    /**
     * Only nJoinHandler and String arguments are compared by key; null or any other object yields
     * 1.
     */
    private int compare(Object aThatObj)
    {
        int res = 1;
        if(aThatObj instanceof nJoinHandler)
        {
            nJoinHandler myTmp = (nJoinHandler)aThatObj;
            res = myKey.compareTo(myTmp.getKey());
        }
        else if(aThatObj instanceof String)
        {
            String myStr = (String)aThatObj;
            res = myKey.compareTo(myStr);
        }
        return res;
    }
    
    public final int getHopCount()
    {
        return myHopCount;
    }
    
    /**
     * Passes a null source realm, so plain events are stamped with the local realm node's name.
     */
    final nPublishedJoin createEvent(nPublished evt, String path, byte[] buff, boolean isCompressed, long aUniqueId)
    {
    	return createEvent(evt, path, buff, isCompressed, aUniqueId, null);
    }
    
    /**
     * A plain event gets join fields only if its header has no join realm yet: realm from
     * aSrcRealm or the local node, path and channel from path, and its EID; it then takes this
     * handler's hop count. An already joined event has its path extended and hop count decreased
     * by one. Example: path "/p" with EID 42 gives "/p(42)", or "/x(7),/p(42)" when "/x(7)" was
     * recorded.
     */
    nPublishedJoin createEvent(nPublished evt, String path, byte[] buff, boolean isCompressed, long aUniqueId, String aSrcRealm)
    {
        nPublished returnVal = null;
        if(!(evt instanceof nPublishedJoin)){
            nHeader hdr = copyHeader(evt);
            if (hdr.myJoinRealm == null) {
	            if (aSrcRealm == null) {
	                hdr.myJoinRealm = fStringByteConverter.convert(tlr.getInstance().getLocalRealmNode().getName());
	            } else {
	            	hdr.myJoinRealm = fStringByteConverter.convert(aSrcRealm);
	            }
	            hdr.myJoinPath = fStringByteConverter.convert(path+'('+evt.getEID()+')');
	            hdr.myJoinEID = evt.getEID();
	            hdr.myJoinChannel = fStringByteConverter.convert(path);
            }
            returnVal = nPublishedJoin.create(evt, myHopCount, buff, isCompressed, hdr);
        } 
        else
        {
            nHeader hdr = copyHeader(evt);
            StringBuilder str = new StringBuilder(path);
            str.append('(');
            str.append(evt.getEID());
            str.append(')');
            if (hdr.myJoinPath == null) {
	            hdr.myJoinPath = fStringByteConverter.convert(str.toString());
            }
            else {
            	String t = fStringByteConverter.convert(hdr.myJoinPath);
            	hdr.myJoinPath = fStringByteConverter.convert(t+','+str.toString());
            }
            
            nPublishedJoin tmp = clone(evt, hdr);
            tmp.decrementHopCount();
            returnVal = tmp;
        }
        // A value of -1 skips setting the channel attributes id.
        if (aUniqueId != -1L) {
            returnVal.setChannelAttributesId(aUniqueId);
        }
        return (nPublishedJoin)returnVal;
    }

    /**
     * Works on a clone of the event's header, or a new header when there is none, rather than the
     * event's own header object.
     */
    private nHeader copyHeader(nPublished evt)
    {
        nHeader existingHdr = evt.getHeader();

        return existingHdr != null ? existingHdr.getClone() : new nHeader();
    }

    private nPublishedJoin clone(nPublished evt, nHeader hdr)
    {
        nPublishedJoin tmp = (nPublishedJoin)evt.getClone();

        tmp.setHeader(hdr);
        return tmp;
    }

	/**
	 * In this class it is always true, since wasCreatedByInterestManager returns false; subclasses
	 * that report creation by the interest manager depend on setHasInterest.
	 */
	public boolean hasInterest() {
		return hasInterest || !wasCreatedByInterestManager();
	}

	public void setHasInterest(boolean someInterest) {
		hasInterest = someInterest;
	}
	
	public boolean isActive() {
		return true;
	}
	
	public abstract boolean isRoutable();
	
	public synchronized void setFilter(fFilter aFilter) {
		myFilter = aFilter;
	}
	
	public final synchronized fFilter getFilter() {
		return myFilter;
	}

}

/*
 * Keeps join handlers keyed by their own getKey value and persists them under joins.nst. saveState
 * writes a count and, for each handler, a type byte followed by its external form. loadState reads
 * that layout back, chooses the handler class from the byte and keeps only joins whose channels
 * exist. Adding and removing mark the store changed, and no method here takes a lock.
 */
package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.join.nLocalQueueJoinEventHandler;
import com.zalvavio.nirvana.server.join.nRemoteClusterJoinEventHandler;
import com.zalvavio.nirvana.server.join.nRemoteJoinEventHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class nJoinsStorage extends nStorage 
{
	private static final String sFile = "joins.nst";

	private final String2ObjectOpenAddressingHashMap<nJoinHandler> joins;
	
	public nJoinsStorage(String rn)
	{
		super(rn+sFile);
		joins = new String2ObjectOpenAddressingHashMap<nJoinHandler>();
	}
	
	@Override
	public void close()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("\t\tJOIN Configuration\n\n");
		Iterator<nJoinHandler> it = joins.values().iterator();
		while(it.hasNext())
		{
			nJoinHandler c = it.next();
			ret.append(c.toString());
		}
		return(ret.toString());
	}
	
	

	
	
	public nJoinHandler getJoin(String src)
	{
		return joins.get(src);
	}
		
	/**
	 * Scans every join, comparing each destination's unique ID with the channel's; returns an
	 * empty Vector when none match.
	 */
	public Vector getDestinationJoins(cChannelList dst)
	{
		Long channelID = dst.getAttributes().getUniqueId();
		Vector ret = new Vector();
		Iterator<nJoinHandler> it = joins.values().iterator();
		while(it.hasNext())
		{
			nJoinHandler c = it.next();
			if(c.getDestination().getUniqueId() == channelID.longValue())
			{
				ret.add(c);
			}
		}
		return ret;
	}
	
	/**
	 * A join whose key is already present replaces the old entry. A failing put is logged and the
	 * store is still marked changed.
	 */
	public void addJoin(nJoinHandler join)
	{		
		try
		{
			joins.put(join.getKey(), join);
			if(cConstants.sJoinDebug)
			{
				fLogger.println(fLogger.sLog,"JoinDebug> Added Join: key:" + join.getKey() + " Type:"+join.toString()); 
			}
		}catch(Exception ex)
		{
			fLogger.log.report(fLogger.sFailure,ex);
		}
		setHasChanged();
	}
	
	/**
	 * The changed flag is set even when no join had the key.
	 */
	public void removeJoin(String key)
	{
		nJoinHandler removedObj = joins.remove(key);
		if(removedObj != null)
		{
			if(cConstants.sJoinDebug)
			{
				fLogger.println(fLogger.sLog,"JoinDebug> Deleted Join: key:" + key); 
			}			
		}
		else
		{
			if(cConstants.sJoinDebug)
			{
				fLogger.println(fLogger.sLog,"JoinDebug> Unable to Deleted Join: key:" + key); 
			}					
		}
		setHasChanged();
	}
	
	
	/**
	 * Returns a copy, so the caller can iterate without seeing later adds or removes.
	 */
	public ArrayList<nJoinHandler> getJoinElements()
	{
		return new ArrayList<nJoinHandler>(joins.values());
	}
	
	public long getJoinSize()
	{
		return joins.size();
	}
	
	@Override
	public void reset()
	{
		clear();
	}
	
	@Override
	public void clear()
	{	
		joins.clear();
	}
	
	@Override
	public void saveState(fEventOutputStream outs) throws IOException
	{
		outs.writeInt(joins.size());            
		Iterator<nJoinHandler> it = joins.values().iterator();
		while (it.hasNext())
		{
			Object ah = it.next();
			// The cluster check runs first, so a handler that is an instance of both types is
			// written as 2; any other handler is written as 0.
			if (ah instanceof nRemoteClusterJoinEventHandler)
			{
				outs.writeByte((byte) 2);
			}
			else if (ah instanceof nRemoteJoinEventHandler)
			{
				outs.writeByte((byte) 1);
			}
			else
			{
				outs.writeByte((byte) 0);
			}
			((nJoinHandler) ah).writeExternal(outs);
		}        
	}

	@Override
	public void loadState(fEventInputStream ins) throws IOException, ClassNotFoundException
	{
		int numberOfJoins = ins.readInt();
		// Clearing first makes the loaded set replace the current joins.
		joins.clear();
		for (int joinNo = 0; joinNo < numberOfJoins; joinNo++)
		{
			nJoinHandler ae = null;
			byte etype = ins.readByte();
			// Byte 0 is built by the stream constructor, 1 as a remote join, and any other value
			// as a cluster join, the last two filled by readExternal.
			if (etype == (byte) 0)
			{
				ae = new nLocalQueueJoinEventHandler(ins);
				
			}
			else if (etype == (byte) 1)
			{
				ae = new nRemoteJoinEventHandler();
				ae.readExternal(ins);
			}
			else
			{
				ae = new nRemoteClusterJoinEventHandler();
				ae.readExternal(ins);
			}
			try
			{
				// A join whose channels no longer exist is not kept; removeJoin marks the store
				// changed, so the next save writes the set without it.
				if(ae.channelsExist())
				{
					joins.put(ae.getKey(), ae);
				}else
				{
					removeJoin(ae.getKey());
					fLogger.log.report(fLogger.sFailure,"Configuration Manager: Join "+ae.getKey()+" has invalid channels, removing from tlr");
				}
			}catch(Exception ex)
			{
				fLogger.log.report(fLogger.sFailure,ex);
			}
		}		
	}
}

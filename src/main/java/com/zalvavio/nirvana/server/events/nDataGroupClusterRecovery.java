/*
 * Cluster event with id 104 carrying a stream array and an insertion-ordered map of named data
 * groups, each sent with at most one snapshot event. The write order is stream count and streams,
 * then group count and, for each group, name, group, flag byte and optional snapshot. performRead
 * rebuilds the same layout, and the LinkedHashMap keeps the groups in their written order.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class nDataGroupClusterRecovery extends nEvent {

	private nDataStream[] myStreams;
	private LinkedHashMap<String, nDataGroup> myDataGroups;
	
	
	public nDataGroupClusterRecovery() 
	{
		super(104);
	}
	
	public nDataGroupClusterRecovery(nDataStream[] theStreams, LinkedHashMap<String, nDataGroup> theDataGroups) 
	{
		this();
		myStreams = theStreams;
		myDataGroups = theDataGroups;
	}

	public nDataStream[] getStreams()
	{
		return myStreams;
	}
	
	public LinkedHashMap<String, nDataGroup> getStructure() 
	{
		return myDataGroups;
	}
	
	@Override
	protected void performWrite(fEventOutputStream theStream)
			throws IOException 
	{
		// A null stream array is written as count 0, and count 0 is read back as null.
		if (myStreams==null)
		{
			theStream.writeInt(0);		
		} else
		{
			theStream.writeInt(myStreams.length);		
			for (int s=0; s<myStreams.length; s++)
			{
				myStreams[s].writeExternal(theStream);
			}
		}
		
		// myDataGroups is dereferenced unconditionally, so it must be non-null before writing.
		theStream.writeInt(myDataGroups.size());
    	Iterator<String> it = myDataGroups.keySet().iterator();
    	String gname = null;
    	nDataGroup group;
    	while(it.hasNext())
    	{
    		gname = it.next();
    		group = myDataGroups.get(gname);
    	    theStream.writeString(gname);
    		group.writeExternal(theStream);
    		// Bit 1 means a snapshot follows and bit 2 means that snapshot is index 0. Only one event is
    		// written, with index 1 taking precedence.
    		boolean hasSS = !((group.getSnapshotEvent(1)==null)&&(group.getSnapshotEvent(0)==null));
    		// Index 1 present gives flags 1, only index 0 present gives 3, and neither gives 0.
    		byte flags = 0;
    		if (hasSS)
    		{
    			flags=1;
    		}
    		if(group.getSnapshotEvent(1)==null && group.getSnapshotEvent(0)!=null)
			{
				flags+=2;
			}
    		theStream.writeByte(flags);
    		if (group.getSnapshotEvent(1)!=null)
    		{
    			group.getSnapshotEvent(1).writeExternal(theStream);
    		}else if(group.getSnapshotEvent(0)!=null)
    		{
    			group.getSnapshotEvent(0).writeExternal(theStream);
    		}
    	}
	}

	@Override
	protected void performRead(fEventInputStream theStream)
			throws IOException, ClassNotFoundException
	{
		int streamCount = theStream.readInt();
		// A negative stream count is rejected before anything is allocated.
		if (streamCount < 0)
		{
			throw new IOException("Invalid stream count " + streamCount);
		}
		if (streamCount==0)
		{
			myStreams = null;		
		} else
		{
			// Capacity is capped at 1024 so a large declared count does not preallocate; the list
			// grows as streams are actually read.
			ArrayList<nDataStream> streams = new ArrayList<nDataStream>(Math.min(streamCount, 1024));
			for (int s=0; s<streamCount; s++)
			{
				nDataStream stream = new nDataStream();
				stream.readExternal(theStream);
				streams.add(stream);
			}
			myStreams = streams.toArray(new nDataStream[streams.size()]);
		}
		
		myDataGroups = new LinkedHashMap<String, nDataGroup>();
    	int size = theStream.readInt();
    	nDataGroup group = null;
    	for (int x = 0; x < size; x++) {
    		String name = theStream.readString();
    		group = new nDataGroup();
    		group.readExternal(theStream);
    		byte flags = theStream.readByte();
    		boolean hasSnapshot = (flags & 1) != 0;
    		boolean isType0 = (flags & 2) != 0;
    		if (hasSnapshot) {
    			nPublished ss = new nPublished();
    			ss.readExternal(theStream);
                ss.setId(10);
    			// Flag bit 2 puts the snapshot back at index 0; otherwise it goes to index 1,
    			// matching the choice made on write.
    			if (isType0){
    				group.replaceSnapshotEvent(0,ss);
    			}
    			else{
    				group.replaceSnapshotEvent(1,ss);
    			}
    		}
    		myDataGroups.put(name, group);
    	}		
	}

	@Override
	public nEvent createInstance()
	{
		return new nDataGroupClusterRecovery();
	}

}

/*
 * Carries one or many published events addressed either to named streams or to numeric data
 * groups, and serializes them. Each public constructor records the target kind and the reliable,
 * publish-to-all and registered options as bits of myMap. It also picks one of the shared,
 * stateless writers that matches single or multiple events and single or multiple targets.
 * performWrite emits myMap and then lets that writer lay out the event count, the events, the
 * target count and the targets; performRead needs only myMap to parse that common layout. A
 * decoded instance keeps the default writer, which works the layout out again from the fields, so
 * it can be written on unchanged.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nDataStreamPublish extends nSynchronous
{
	/**
	 * Bits of myMap, sent as one byte. Example: several events to one stream, reliable and to all
	 * groups, give 1 | 2 | 8 = 11.
	 */
	private static final byte sStream = 1;
	private static final byte sSync = 2;
	private static final byte sRegistered = 4;
	private static final byte sToAll = 8;
	private static final byte sOneToOne = 16;
	/**
	 * Writers hold no state and are shared by every instance. Each writes the same layout, so the
	 * reader needs no writer tag, only myMap.
	 */
	private static final EventWriter DefaultWriter = new DefaultDataStreamWriter();
	private static final EventWriter DataGroupWithEvent = new DataGroupSingleEventWriter();
	private static final EventWriter DataGroupsWithEvent = new DataGroupsSingleEventWriter();
	private static final EventWriter DataGroupWithManyEvent = new DataGroupMultipleEventWriter();
	private static final EventWriter DataGroupsWithManyEvent = new DataGroupsMultipleEventWriter();
	private static final EventWriter DataStreamWithEvent = new DataStreamSingleEventWriter();
	private static final EventWriter DataStreamsWithEvent = new DataStreamsSingleEventWriter();
	private static final EventWriter DataStreamWithManyEvent = new DataStreamMultipleEventWriter();
	private static final EventWriter DataStreamsWithManyEvent = new DataStreamsMultipleEventWriter();
	/**
	 * Shared zero-length array that single-event constructors put in myEvents, so it is non-null
	 * but empty; getClone reads empty as meaning that myEvent carries the payload.
	 */
	private static final nPublished[] sEmptyEvents = new nPublished[0];
	private nPublished myEvent;
	private nPublished[] myEvents;
	private String[] myStreams;
	private long[] myDataGroups;
	private byte myMap;
	private EventWriter myWriter;

	public nDataStreamPublish(nPublished aEvent, String aStreamName, boolean aPublishToAll, boolean isRegistered, boolean reliable)
	{
		this();
		myEvent = aEvent;
		myStreams = new String[] { aStreamName };
		myEvents = sEmptyEvents;
		myMap = sStream;
		if (aPublishToAll) myMap |= sToAll;
		if (isRegistered) myMap |= sRegistered;
		if (reliable) myMap |= sSync;
		// isSync mirrors the sSync bit so the synchronous flag and the wire byte agree;
		// performRead rebuilds isSync from that bit.
		isSync = reliable;
		myWriter = DataStreamWithEvent;
	}

	public nDataStreamPublish(nPublished aEvent, String[] aStreams, boolean aPublishToAll, boolean isRegistered, boolean reliable)
	{
		this();
		myEvent = aEvent;
		myStreams = aStreams;
		myEvents = sEmptyEvents;
		myMap = sStream;
		if (aPublishToAll) myMap |= sToAll;
		if (isRegistered) myMap |= sRegistered;
		if (reliable) myMap |= sSync;
		isSync = reliable;
		// A one-element array uses the single-stream writer. Both write a count followed by the
		// names, so the bytes come out the same either way.
		if (aStreams.length == 1) myWriter = DataStreamWithEvent;
		else myWriter = DataStreamsWithEvent;
	}

	public nDataStreamPublish(nPublished[] aEvents, String aStreamName, boolean aPublishToAll, boolean isRegistered, boolean reliable)
	{
		this();
		myEvents = aEvents;
		myStreams = new String[] { aStreamName };
		myMap = sStream;
		if (aPublishToAll) myMap |= sToAll;
		if (isRegistered) myMap |= sRegistered;
		if (reliable) myMap |= sSync;
		isSync = reliable;
		myWriter = DataStreamWithManyEvent;
	}

	public nDataStreamPublish(nPublished[] aEvents, String[] aStreams, boolean aPublishToAll, boolean isRegistered, boolean reliable)
	{
		this();
		myEvents = aEvents;
		myStreams = aStreams;
		myMap = sStream;
		if (aPublishToAll) myMap |= sToAll;
		if (isRegistered) myMap |= sRegistered;
		if (reliable) myMap |= sSync;
		isSync = reliable;
		if (aStreams.length == 1) myWriter = DataStreamWithManyEvent;
		else myWriter = DataStreamsWithManyEvent;
	}

	public nDataStreamPublish(nPublished[] aEvents, long[] aDataGroups, boolean aPublishToAll, boolean isRegistered, boolean reliable)
	{
		this();
		myEvents = aEvents;
		myDataGroups = aDataGroups;
		// Group targets leave sStream clear, which tells the reader to read longs instead of
		// strings. sOneToOne is not set here even for one group, because several events may
		// follow.
		myMap = 0;
		if (aPublishToAll) myMap |= sToAll;
		if (isRegistered) myMap |= sRegistered;
		if (reliable) myMap |= sSync;
		isSync = reliable;
		if (aDataGroups.length == 1) myWriter = DataGroupWithManyEvent;
		else myWriter = DataGroupsWithManyEvent;
	}

	public nDataStreamPublish(nPublished aEvent, long[] aDataGroups, boolean aPublishToAll, boolean isRegistered, boolean reliable)
	{
		this();
		myEvents = sEmptyEvents;
		myEvent = aEvent;
		myDataGroups = aDataGroups;
		myMap = 0;
		if (aPublishToAll) myMap |= sToAll;
		if (isRegistered) myMap |= sRegistered;
		if (reliable) myMap |= sSync;
		isSync = reliable;
		// Only one event sent to one group sets sOneToOne; performRead then takes its fixed-count
		// branch instead of the general one.
		if (aDataGroups.length == 1)
		{
			myWriter = DataGroupWithEvent;
			myMap |= sOneToOne;
		}
		else myWriter = DataGroupsWithEvent;
	}

	public nPublished[] getEvents()
	{
		return myEvents;
	}

	public nPublished getEvent()
	{
		return myEvent;
	}

	public String[] getStreams()
	{
		return myStreams;
	}

	public long[] getGroups()
	{
		return myDataGroups;
	}

	public boolean isStreams()
	{
		return (myMap & sStream) != 0;
	}

	public boolean isRegistered()
	{
		return (myMap & sRegistered) != 0;
	}

	/**
	 * Base constructor for readers and clones. It tags the event DATA_STREAM_PUBLISH, starts it
	 * asynchronous and installs the default writer, while myEvents stays null.
	 */
	protected nDataStreamPublish()
	{
		super(nEventFactory.DATA_STREAM_PUBLISH);
		this.setSynchronous(false);
		myWriter = DefaultWriter;
	}

	public boolean publishToAllGroups()
	{
		return (myMap & sToAll) != 0;
	}

	/**
	 * Stream and group arrays are copied. With no event array, or an empty one, the single event
	 * is cloned; otherwise each array element is. Every cloned event is set to PUBLISH_REQUEST,
	 * and the clone shares the original's writer.
	 */
	public nEvent getClone()
	{
		nDataStreamPublish aClone = new nDataStreamPublish();
		if (myStreams != null) aClone.myStreams = myStreams.clone();
		if (myDataGroups != null) aClone.myDataGroups = myDataGroups.clone();
		if (myEvents == null || myEvents.length == 0)
		{
			aClone.myEvent = completeClone(myEvent);
			aClone.myEvent.setId(nEventFactory.PUBLISH_REQUEST);
		}
		else
		{
			aClone.myEvents = new nPublished[myEvents.length];
			for (int i=0;i<aClone.myEvents.length;i++)
			{
				aClone.myEvents[i] = completeClone(myEvents[i]);
				aClone.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
			}
		}
		aClone.myId = myId;
		aClone.myMap = myMap;
		aClone.isSync = isSync;
		aClone.myWriter = myWriter;
		return aClone;
	}

	private nPublished completeClone(nPublished aEvent)
	{
		if (aEvent == null) return null;
		return ((nPublished)aEvent.getClone());
	}

	public nEvent createInstance()
	{
		return new nDataStreamPublish();
	}

	protected void performWrite(fEventOutputStream aOut) throws IOException
	{
		super.performWrite(aOut);
		// myMap precedes the writer's output so performRead can decide how to parse before reading
		// the rest.
		aOut.writeByte(myMap);
		myWriter.write(this, aOut);
	}

	protected void performRead(fEventInputStream aIn) throws IOException, ClassNotFoundException
	{
		super.performRead(aIn);
		myMap = aIn.readByte();
		// Rebuilds isSync from the wire bit, since a read instance comes from the protected
		// constructor as asynchronous.
		isSync = (myMap & sSync) != 0;
		if ((myMap & sOneToOne) != 0)
		{
			// One event to one data group: the counts are always 1
			aIn.readInt();
			// The id is set to PUBLISH_REQUEST before readExternal, matching the id every writer
			// sets before writeExternal, and becomes PUBLISHED once the event is read; setIsDDD is
			// applied first as well.
			myEvent = new nPublished();
			myEvent.setIsDDD(true);
			myEvent.setId(nEventFactory.PUBLISH_REQUEST);
			myEvent.readExternal(aIn);
			myEvent.setId(nEventFactory.PUBLISHED);
			aIn.readInt();
			myDataGroups = new long[1];
			myDataGroups[0] = aIn.readLong();
		}
		else
		{
			int aCount = aIn.readInt();
			// Only a count above one fills myEvents. Otherwise a single event is read into myEvent
			// and myEvents stays null, so a one-element array from the sender comes back through
			// getEvent.
			if (aCount > 1)
			{
				List<nPublished> aEvents = new ArrayList<nPublished>();
				for (int i=0;i<aCount;i++)
				{
					nPublished aPublished = new nPublished();
					aPublished.setIsDDD(true);
					aPublished.setId(nEventFactory.PUBLISH_REQUEST);
					aPublished.readExternal(aIn);
					aPublished.setId(nEventFactory.PUBLISHED);
					aEvents.add(aPublished);
				}
				myEvents = aEvents.toArray(new nPublished[aEvents.size()]);
			}
			else
			{
				myEvent = new nPublished();
				myEvent.setIsDDD(true);
				myEvent.setId(nEventFactory.PUBLISH_REQUEST);
				myEvent.readExternal(aIn);
				myEvent.setId(nEventFactory.PUBLISHED);
			}
			// The sStream bit decides whether the targets are stream names or data-group ids.
			if ((myMap & sStream) != 0)
			{
				aCount = readCount(aIn);
				List<String> aStreams = new ArrayList<String>();
				for (int i=0;i<aCount;i++) aStreams.add(aIn.readString());
				myStreams = aStreams.toArray(new String[aStreams.size()]);
			}
			else
			{
				aCount = readCount(aIn);
				// Ids are gathered into a list and then unboxed into a long array of the same
				// length.
				List<Long> aGroups = new ArrayList<Long>();
				for (int i=0;i<aCount;i++) aGroups.add(aIn.readLong());
				myDataGroups = new long[aGroups.size()];
				for (int i=0;i<myDataGroups.length;i++) myDataGroups[i] = aGroups.get(i);
			}
		}
	}

	private static int readCount(fEventInputStream aIn) throws IOException
	{
		// A negative target count is rejected as corrupt input; zero is accepted and gives an
		// empty array.
		int aCount = aIn.readInt();
		if (aCount < 0) throw new IOException("Invalid element count " + aCount);
		return aCount;
	}

	/**
	 * Paired with sOneToOne. It writes count 1, the event, count 1 and the single group id, which
	 * is exactly what the one-to-one read branch consumes.
	 */
	public static final class DataGroupSingleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(1);
			// The id is set on the caller's own event, so writing leaves that event's id at
			// PUBLISH_REQUEST.
			aEvent.myEvent.setId(nEventFactory.PUBLISH_REQUEST);
			aEvent.myEvent.writeExternal(aOut);
			aOut.writeInt(1);
			aOut.writeLong(aEvent.myDataGroups[0]);
		}
	}

	public static final class DataGroupsSingleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(1);
			aEvent.myEvent.setId(nEventFactory.PUBLISH_REQUEST);
			aEvent.myEvent.writeExternal(aOut);
			aOut.writeInt(aEvent.myDataGroups.length);
			for (int i=0;i<aEvent.myDataGroups.length;i++)
			{
				aOut.writeLong(aEvent.myDataGroups[i]);
			}
		}
	}

	/**
	 * Writes only the first group id, because the constructor picks this writer only for a
	 * one-element group array.
	 */
	public static final class DataGroupMultipleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(aEvent.myEvents.length);
			for (int i=0;i<aEvent.myEvents.length;i++)
			{
				aEvent.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
				aEvent.myEvents[i].writeExternal(aOut);
			}
			aOut.writeInt(1);
			aOut.writeLong(aEvent.myDataGroups[0]);
		}
	}

	public static final class DataGroupsMultipleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(aEvent.myEvents.length);
			for (int i=0;i<aEvent.myEvents.length;i++)
			{
				aEvent.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
				aEvent.myEvents[i].writeExternal(aOut);
			}
			aOut.writeInt(aEvent.myDataGroups.length);
			for (int i=0;i<aEvent.myDataGroups.length;i++)
			{
				aOut.writeLong(aEvent.myDataGroups[i]);
			}
		}
	}

	/**
	 * Chosen for one event and one stream, so only myEvent and the first stream name are written.
	 */
	public static final class DataStreamSingleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(1);
			aEvent.myEvent.setId(nEventFactory.PUBLISH_REQUEST);
			aEvent.myEvent.writeExternal(aOut);
			aOut.writeInt(1);
			aOut.writeString(aEvent.myStreams[0]);
		}
	}

	public static final class DataStreamsSingleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(1);
			aEvent.myEvent.setId(nEventFactory.PUBLISH_REQUEST);
			aEvent.myEvent.writeExternal(aOut);
			aOut.writeInt(aEvent.myStreams.length);
			for (int i=0;i<aEvent.myStreams.length;i++)
			{
				aOut.writeString(aEvent.myStreams[i]);
			}
		}
	}

	public static final class DataStreamMultipleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(aEvent.myEvents.length);
			for (int i=0;i<aEvent.myEvents.length;i++)
			{
				aEvent.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
				aEvent.myEvents[i].writeExternal(aOut);
			}
			aOut.writeInt(1);
			aOut.writeString(aEvent.myStreams[0]);
		}
	}

	public static final class DataStreamsMultipleEventWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			aOut.writeInt(aEvent.myEvents.length);
			for (int i=0;i<aEvent.myEvents.length;i++)
			{
				aEvent.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
				aEvent.myEvents[i].writeExternal(aOut);
			}
			aOut.writeInt(aEvent.myStreams.length);
			for (int i=0;i<aEvent.myStreams.length;i++)
			{
				aOut.writeString(aEvent.myStreams[i]);
			}
		}
	}

	/**
	 * Used by instances built through the protected constructor, such as those filled by
	 * performRead. It works the layout out from the fields: myEvents if present, else myEvent,
	 * then streams or groups according to sStream, giving the same bytes as the specialised
	 * writers.
	 */
	public static final class DefaultDataStreamWriter implements nDataStreamPublish.EventWriter
	{
		public void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException
		{
			if (aEvent.myEvents != null)
			{
				aOut.writeInt(aEvent.myEvents.length);
				for (int i=0;i<aEvent.myEvents.length;i++)
				{
					aEvent.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
					aEvent.myEvents[i].writeExternal(aOut);
				}
			}
			else
			{
				aOut.writeInt(1);
				aEvent.myEvent.setId(nEventFactory.PUBLISH_REQUEST);
				aEvent.myEvent.writeExternal(aOut);
			}
			if ((aEvent.myMap & sStream) != 0)
			{
				aOut.writeInt(aEvent.myStreams.length);
				for (int i=0;i<aEvent.myStreams.length;i++) aOut.writeString(aEvent.myStreams[i]);
			}
			else
			{
				aOut.writeInt(aEvent.myDataGroups.length);
				for (int i=0;i<aEvent.myDataGroups.length;i++) { aOut.writeLong(aEvent.myDataGroups[i]); }
			}
		}
	}

	/**
	 * Contract for everything after myMap: an implementation must write the event count, the
	 * events, the target count and the targets, in that order, for performRead to parse them.
	 */
	public interface EventWriter
	{
		public abstract void write(nDataStreamPublish aEvent, fEventOutputStream aOut) throws IOException;
	}
}

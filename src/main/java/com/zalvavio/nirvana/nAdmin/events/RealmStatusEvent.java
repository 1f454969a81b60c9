/*
 * Carries a snapshot of one realm's runtime state to an admin client as event id 118: memory and
 * garbage-collection figures, connection and event totals, and thread and file counts. The long
 * constructor fills twenty of the values, while CPU time and the two event-memory values are set
 * afterwards through their setters and otherwise stay at -1. performWrite and performRead look up
 * Version20Protocol by the stream's release ordinal. That protocol writes and reads all
 * twenty-three values in one fixed order with no count or tag, so its two methods must list the
 * fields identically. getStatusID reports REALM so receivers can tell this event from other
 * ServerStatusEvent kinds.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class RealmStatusEvent extends ServerStatusEvent {
	
    /**
     * Protocol table indexed by release-identifier ordinal; it holds the one Version20Protocol,
     * which declares R10_15_0_0 as its lowest release.
     */
    private static final nEventSerialization<RealmStatusEvent>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));

	private long startTime;
	private long currentTime;
	private long totalMemory;
	private long freeMemory;
	private int activeThreadCount;
	private boolean pauseServerPublishing;
	private long totalConnections;
	private int currentConnections;
	private long totalEventsPublished;
	private long totalEventsConsumed;
	private int realmACLChange;
	private String localRealm;
	private int numberOfRealms;
	private long totalGC;
	private long totalGCTime;
	private long maxDirectMemory;
	private long usedDirectMemory;
	private long usedMappedMemory;
	private long physicalMemory;
	private long openFileDescriptorCount;
	/**
	 * These defaults of -1, the value of ServerStatusEvent.NOT_COLLECTED, remain and are sent as
	 * they are when the matching setter is never called.
	 */
	private double CPUTime = -1;
	private long usedEventMemory = -1;
	private long maxEventMemory = -1;
	
	/**
	 * Package-private empty form that nAdminEventFactory builds for id 118 before performRead
	 * assigns every field.
	 */
	RealmStatusEvent() {
		super(118);
	}
	
	public RealmStatusEvent(long startTime, long currentTime,
			long totalMemory, long freeMemory, int activeThreadCount,
			boolean pauseServerPublishing, long totalConnections,
			int currentConnections, long totalEventsPublished,
			long totalEventsConsumed,int realmACLChange,
			String localRealm, int numberOfRealms,
			 long totalGC, long totalGCTime,
			 long maxDirectMemory, long usedDirectMemory, long usedMappedMemory,
			 long physicalMemory, long openFileDescriptorCount) {
		// Delegates to the no-arg constructor so the event id 118 is set in one place.
		this();
		this.startTime = startTime;
		this.currentTime = currentTime;
		this.totalMemory = totalMemory;
		this.freeMemory = freeMemory;
		this.activeThreadCount = activeThreadCount;
		this.pauseServerPublishing = pauseServerPublishing;
		this.totalConnections = totalConnections;
		this.currentConnections = currentConnections;
		this.totalEventsPublished = totalEventsPublished;
		this.totalEventsConsumed = totalEventsConsumed;
		this.realmACLChange = realmACLChange;
		this.localRealm = localRealm;
		this.numberOfRealms = numberOfRealms;
		this.totalGC = totalGC;
		this.totalGCTime = totalGCTime;
		this.maxDirectMemory = maxDirectMemory;
		this.usedDirectMemory = usedDirectMemory;
		this.usedMappedMemory = usedMappedMemory;
		this.physicalMemory = physicalMemory;
		this.openFileDescriptorCount = openFileDescriptorCount;
	}
	
	public String getEventName() {
		return "RealmStatus";
	}

	/**
	 * The release ordinal of the output stream's factory picks the protocol; the reading side's
	 * lookup must reach a protocol with the same field order.
	 */
	@Override
	protected void performWrite(fEventOutputStream out) throws IOException {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}

	protected void performRead(fEventInputStream in) throws IOException {
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}
	
	/**
	 * The only way to set CPU time apart from a read; the constructor leaves it at -1.
	 */
	public void setCPUTime(double CPUTime) {
		this.CPUTime = CPUTime;
	}
	
	public void setUsedEventMemory(long usedEventMemory) {
		this.usedEventMemory = usedEventMemory;
	}
	
	public void setMaxEventMemory(long maxEventMemory) {
		this.maxEventMemory = maxEventMemory;
	}

	/**
	 * Returns ServerStatusEvent.REALM, which is 0.
	 */
	@Override
	public int getStatusID() {
		return ServerStatusEvent.REALM;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return the currentTime
	 */
	public long getCurrentTime() {
		return currentTime;
	}

	/**
	 * @return the totalMemory
	 */
	public long getTotalMemory() {
		return totalMemory;
	}

	/**
	 * @return the freeMemory
	 */
	public long getFreeMemory() {
		return freeMemory;
	}

	/**
	 * @return the activeThreadCount
	 */
	public int getActiveThreadCount() {
		return activeThreadCount;
	}

	/**
	 * @return the pauseServerPublishing
	 */
	public boolean isPauseServerPublishing() {
		return pauseServerPublishing;
	}

	/**
	 * @return the totalConnections
	 */
	public long getTotalConnections() {
		return totalConnections;
	}

	/**
	 * @return the currentConnections
	 */
	public int getCurrentConnections() {
		return currentConnections;
	}

	/**
	 * @return the totalEventsPublished
	 */
	public long getTotalEventsPublished() {
		return totalEventsPublished;
	}

	/**
	 * @return the totalEventsConsumed
	 */
	public long getTotalEventsConsumed() {
		return totalEventsConsumed;
	}
	
	/**
	 * @return the realmACLChange
	 */
	public int getRealmACLChange() {
		return realmACLChange;
	}
	

	/**
	 * @return the localRealm
	 */
	public String getLocalRealm() {
		return localRealm;
	}

	/**
	 * @return the numberOfRealms
	 */
	public int getNumberOfRealms() {
		return numberOfRealms;
	}

	/**
	 * @return the totalGC
	 */
	public long getTotalGC() {
		return totalGC;
	}

	/**
	 * @return the totalGCTime
	 */
	public long getTotalGCTime() {
		return totalGCTime;
	}

	/**
	 * @return the maxDirectMemory
	 */
	public long getMaxDirectMemory() {
		return maxDirectMemory;
	}

	/**
	 * @return the usedDirectMemory
	 */
	public long getUsedDirectMemory() {
		return usedDirectMemory;
	}

	/**
	 * @return the usedMappedMemory
	 */
	public long getUsedMappedMemory() {
		return usedMappedMemory;
	}

	/**
	 * @return the physicalMemory
	 */
	public long getPhysicalMemory() {
		return physicalMemory;
	}

	/**
	 * @return the openFileDescriptorCount
	 */
	public long getOpenFileDescriptorCount() {
		return openFileDescriptorCount;
	}

	/**
	 * Returns -1 unless setCPUTime was called or a read supplied another value.
	 */
	public double getCPUTime(){
        return CPUTime;
    }
    
	public long getUsedEventMemory() {
		return usedEventMemory;
	}

	public long getMaxEventMemory() {
		return maxEventMemory;
	}
	
	private interface RealmStatusEventSerialization extends nEventSerialization<RealmStatusEvent> { }
	
	/**
	 * The only protocol in the table; it declares R10_15_0_0 as its lowest supported release.
	 */
	private static class Version20Protocol implements RealmStatusEventSerialization {

		public ReleaseIdentifiers getLowestSupportedRelease() {
			return ReleaseIdentifiers.R10_15_0_0;
		}

		/**
		 * Writes sixteen longs, four ints, one boolean, one string and one double in declaration
		 * order. A new field must go at the same position in performRead, or every later value is
		 * read from the wrong place.
		 */
		@Override
		public void performWrite(fEventOutputStream out, RealmStatusEvent event) throws IOException {
			out.writeLong(event.startTime);
			out.writeLong(event.currentTime);
			out.writeLong(event.totalMemory);
			out.writeLong(event.freeMemory);
			out.writeInt(event.activeThreadCount);
			out.writeBoolean(event.pauseServerPublishing);
			out.writeLong(event.totalConnections);
			out.writeInt(event.currentConnections);
			out.writeLong(event.totalEventsPublished);
			out.writeLong(event.totalEventsConsumed);
			out.writeInt(event.realmACLChange);
			out.writeString(event.localRealm);
			out.writeInt(event.numberOfRealms);
			out.writeLong(event.totalGC);
			out.writeLong(event.totalGCTime);
			out.writeLong(event.maxDirectMemory);
			out.writeLong(event.usedDirectMemory);
			out.writeLong(event.usedMappedMemory);
			out.writeLong(event.physicalMemory);
			out.writeLong(event.openFileDescriptorCount);
	        // The three values that default to -1 are written last, after the twenty values that
	        // come from the constructor.
	        out.writeDouble(event.CPUTime);
			out.writeLong(event.usedEventMemory);
			out.writeLong(event.maxEventMemory);
		}

		/**
		 * Mirrors performWrite step for step and assigns straight into the event's fields,
		 * overwriting whatever the instance held; no value is range-checked.
		 */
		@Override
		public void performRead(fEventInputStream in, RealmStatusEvent event) throws IOException {
			event.startTime = in.readLong();
			event.currentTime = in.readLong();
			event.totalMemory = in.readLong();
			event.freeMemory = in.readLong();
			event.activeThreadCount = in.readInt();
			event.pauseServerPublishing = in.readBoolean();
			event.totalConnections = in.readLong();
			event.currentConnections = in.readInt();
			event.totalEventsPublished = in.readLong();
			event.totalEventsConsumed = in.readLong();
			event.realmACLChange = in.readInt();
			// localRealm is the only variable-length value, and its encoding is left to the
			// stream's readString.
			event.localRealm = in.readString();
			event.numberOfRealms = in.readInt();
			event.totalGC = in.readLong();
			event.totalGCTime = in.readLong();
			event.maxDirectMemory = in.readLong();
			event.usedDirectMemory = in.readLong();
			event.usedMappedMemory = in.readLong();
			event.physicalMemory = in.readLong();
			event.openFileDescriptorCount = in.readLong();
			event.CPUTime = in.readDouble();
			event.usedEventMemory = in.readLong();
			event.maxEventMemory = in.readLong();
		}
		
	}

}

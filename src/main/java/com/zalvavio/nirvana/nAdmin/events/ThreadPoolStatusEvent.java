/*
 * Reports the state of the server's thread pools to an admin client as event id 126: seven scalar
 * counters plus a list holding one ThreadPoolStatus per named pool. The counters come from the
 * constructor, except the two buffer counts, which start at NOT_COLLECTED until their setters run.
 * Pools are appended one at a time through addThreadPoolStatus. Version20Protocol, chosen by the
 * stream's release ordinal, writes the counters, then the pool count, then each pool's five
 * values, and reads them back in the same order into a fresh list.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ThreadPoolStatusEvent extends ServerStatusEvent {
	
    private static final nEventSerialization<ThreadPoolStatusEvent>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));

	/**
	 * Callers get only getters; the fields are filled either by the public constructor or, for
	 * incoming events, directly by the enclosing Version20Protocol.
	 */
	public static class ThreadPoolStatus {
	    
	    private String name;
	    private int size;
	    private int idleThreadCount;
	    private int queuedTasks;
	    private long totalAddedTasks;
	    
	    /**
	     * Private empty form, called only from Version20Protocol.performRead, which sets all five
	     * fields right after creating it.
	     */
	    private ThreadPoolStatus() {
	    }
	    
	    public ThreadPoolStatus(String name, int size,
	            int idleThreadCount, int queuedTasks,
	            long totalAddedTasks) {
	        this.name = name;
	        this.size = size;
	        this.idleThreadCount = idleThreadCount;
	        this.queuedTasks = queuedTasks;
	        this.totalAddedTasks = totalAddedTasks;
	    }
	    /**
         * @return the name
         */
        public String getName() {
            return name;
        }
        /**
         * @return the size
         */
        public int getSize() {
            return size;
        }
        /**
         * @return the idleThreadCount
         */
        public int getIdleThreadCount() {
            return idleThreadCount;
        }
        /**
         * @return the queuedTasks
         */
        public int getQueuedTasks() {
            return queuedTasks;
        }
        /**
         * @return the totalAddedTasks
         */
        public long getTotalAddedTasks() {
            return totalAddedTasks;
        }
	}
	
	private int scheduledTasks;
	private long reusedThreads;
	private long vendedThreads;
	private int queuedThreads;
	private long queuedFanoutTasks;
	private long buffersCreated;
	private long buffersReused;
	/**
	 * Never null: set by the constructor and replaced by a fresh list on read.
	 */
	private ArrayList<ThreadPoolStatus> threadPoolStatuses;
	
	/**
	 * nAdminEventFactory builds this form for id 126; the task and thread counters stay 0 here,
	 * while both buffer counts start at NOT_COLLECTED (-1).
	 */
	public ThreadPoolStatusEvent() {
		super(126);
		buffersCreated = ServerStatusEvent.NOT_COLLECTED;
		buffersReused = ServerStatusEvent.NOT_COLLECTED;
		threadPoolStatuses = new ArrayList<ThreadPoolStatus>();
	}
	
	public ThreadPoolStatusEvent(int scheduledTasks, long reusedThreads,
			long vendedThreads, int queuedThreads,
			long queuedFanoutTasks) {
		// Runs the no-arg constructor first so the list exists and the buffer counts keep their -1
		// defaults.
		this();
		this.scheduledTasks = scheduledTasks;
		this.reusedThreads = reusedThreads;
		this.vendedThreads = vendedThreads;
		this.queuedThreads = queuedThreads;
		this.queuedFanoutTasks = queuedFanoutTasks;
	}
	
	public String getEventName() {
		return "ThreadPool";
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}

	protected void performRead(fEventInputStream in) throws IOException {
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}
	
	@Override
	public int getStatusID() {
		return ServerStatusEvent.THREADS;
	}
	
	   /**
	    * Appends in call order, which is the order in which pools are written and then iterated on
	    * the receiver; duplicates are kept.
	    */
	   public void addThreadPoolStatus(ThreadPoolStatus numInfo) {
	        threadPoolStatuses.add(numInfo);
	    }
	    
	    /**
	     * Returns an iterator over the live list, not a copy, so calling remove on it changes this
	     * event.
	     */
	    public Iterator<ThreadPoolStatus> getThreadPoolStatuses() {
	        return threadPoolStatuses.iterator();
	    }
	    
	    public void setBuffersCreated(long buffersCreated) {
	        this.buffersCreated = buffersCreated;
	    }
	    
	    public void setBuffersReused(long buffersReused) {
	        this.buffersReused = buffersReused;
	    }

	/**
	 * @return the scheduledTasks
	 */
	public int getScheduledTasks() {
		return scheduledTasks;
	}

	/**
	 * @return the reusedThreads
	 */
	public long getReusedThreads() {
		return reusedThreads;
	}

	/**
	 * @return the vendedThreads
	 */
	public long getVendedThreads() {
		return vendedThreads;
	}

	/**
	 * @return the queuedThreads
	 */
	public int getQueuedThreads() {
		return queuedThreads;
	}

	/**
	 * @return the queuedFanoutTasks
	 */
	public long getQueuedFanoutTasks() {
		return queuedFanoutTasks;
	}

	/**
     * @return the buffersCreated
     */
    public long getBuffersCreated() {
        return buffersCreated;
    }

    /**
     * @return the buffersReused
     */
    public long getBuffersReused() {
        return buffersReused;
    }
    
    private interface ThreadPoolStatusSerialization extends nEventSerialization<ThreadPoolStatusEvent> { }
    
    private static class Version20Protocol implements ThreadPoolStatusSerialization {

        public ReleaseIdentifiers getLowestSupportedRelease() {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        /**
         * For two pools this writes the seven counters, then the int 2, then two groups of name,
         * size, idle count, queued tasks and total added tasks, ten values in all after the count.
         */
        @Override
        public void performWrite(fEventOutputStream out, ThreadPoolStatusEvent event) throws IOException {
            out.writeInt(event.scheduledTasks);
            out.writeLong(event.reusedThreads);
            out.writeLong(event.vendedThreads);
            out.writeInt(event.queuedThreads);
            out.writeLong(event.queuedFanoutTasks);
            out.writeLong(event.buffersCreated);
            out.writeLong(event.buffersReused);
            // The count comes before the entries so performRead knows how many groups to read.
            out.writeInt(event.threadPoolStatuses.size());
            for(ThreadPoolStatus tps : event.threadPoolStatuses) {
                out.writeString(tps.name);
                out.writeInt(tps.size);
                out.writeInt(tps.idleThreadCount);
                out.writeInt(tps.queuedTasks);
                out.writeLong(tps.totalAddedTasks);
            }
        }

        @Override
        public void performRead(fEventInputStream in, ThreadPoolStatusEvent event) throws IOException {
            event.scheduledTasks = in.readInt();
            event.reusedThreads = in.readLong();
            event.vendedThreads = in.readLong();
            event.queuedThreads = in.readInt();
            event.queuedFanoutTasks = in.readLong();
            event.buffersCreated = in.readLong();
            event.buffersReused = in.readLong();
            // A negative count is rejected with an IOException before anything is allocated; a
            // count of zero leaves an empty list and reads nothing more.
            int size = in.readInt();
            if (size < 0) {
                throw new IOException("Invalid event detected");
            }
            // Replacing the list drops any statuses added to this instance before the read.
            event.threadPoolStatuses = new ArrayList<ThreadPoolStatus>();
            for(int i=0; i<size; ++i) {
                // Each group is read in the same five-value order that performWrite uses; changing
                // one side alone shifts every pool that follows.
                ThreadPoolStatus tps = new ThreadPoolStatus();
                tps.name = in.readString();
                tps.size = in.readInt();
                tps.idleThreadCount = in.readInt();
                tps.queuedTasks = in.readInt();
                tps.totalAddedTasks = in.readLong();
                event.threadPoolStatuses.add(tps);
            }
        }
        
    }
	
}

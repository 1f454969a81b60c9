/*
 * Asks the receiver manager to retransmit missing packets, running as a task on the write pool.
 * queue submits it only when it is not already queued, not closed and the previous request has
 * completed. reQueue clears the queued flag and reports true only when the last request completed
 * and the buffers still show a missing range with a non-negative offset. execute reads the offset
 * and missing bitmap under the buffer manager's lock and skips a request identical to the last
 * one. After sending, it holds completed false until completed() is called.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.BitSet;

public class fMissingPacketTask implements fTask {
	private fMulticastReceiverManager myManager;
	private final fBufferManager myBuffers;
	private boolean isQueued;
	private boolean isClosed;
	/**
	 * Starts true so the first queue call succeeds; it is false only between a sent request and a
	 * completed() call.
	 */
	private boolean completed;
	/**
	 * Together with myMap, records the expected id and bitmap of the last request sent, so an
	 * identical one is not repeated.
	 */
	private long myMissingOffset;
	private BitSet myMap;

	public fMissingPacketTask(fMulticastReceiverManager manager,
			fBufferManager buffers) {
		myManager = manager;
		myBuffers = buffers;
		isQueued = false;
		isClosed = false;
		completed = true;
		myMissingOffset = -1;
		myMap = null;
	}

	public boolean isQueued() {
		return isQueued;
	}

	public void close() {
		isClosed = true;
	}

	public synchronized void completed() {
		if (fMulticastConstants.sDebug)
			fMulticastConstants.log("Recovery completed...Queued:" + isQueued);
		completed = true;
		// Dropping the remembered bitmap lets the next execute send even when the bitmap has not
		// changed.
		myMap = null;
		myMissingOffset = 0;
	}

	public synchronized boolean queue() {
		if (!isQueued && !isClosed && completed) {
			isQueued = true;
			if (fMulticastConstants.sDebug)
				fMulticastConstants.log("Queueing missing event task");
			fThreadPool.getWritePool().addTask(this);
			return isQueued;
		}
		if (fMulticastConstants.sDebug)
			fMulticastConstants.log("Already running isQueued:" + isQueued
					+ " Completed:" + completed);
		return false;
	}

	public synchronized boolean reQueue() {
		isQueued = false;
		if (completed) {
			if (myBuffers.isMissingPacket()
					&& myBuffers.getMissingOffset() >= 0) {
				isQueued = true;
			} else {
				if (fMulticastConstants.sDebug)
					fMulticastConstants
							.log("No missing packets detected.. not queuing");
			}
		} else {
			if (fMulticastConstants.sDebug)
				fMulticastConstants
						.log("Requeue but not yet completed");
		}
		return isQueued;
	}

	public void execute() {
		// Set first so that every early return below leaves the task able to be queued again.
		completed = true;
		if (isClosed || !myBuffers.isMissingPacket()) {
			if (fMulticastConstants.sDebug)
				fMulticastConstants.log("No Missing events detected all should be uptodate expected ; "+myBuffers.getExpectedId() + " ");
			return;
		}
		try {
			// Locks the buffer manager so the offset, bitmap and expected id are read as one
			// consistent state.
			synchronized (myBuffers) {
				long offset = myBuffers.getMissingOffset();
				if (offset < 0) {
					return;
				}
				BitSet map = myBuffers.getMissing();
				if (map == null || map.isEmpty()) {
					return;
				}
				// Duplicates are detected by the expected id at request time, not by the missing
				// offset, plus an equal bitmap.
				if (myMissingOffset == myBuffers.getExpectedId()
						&& map.equals(myMap)) {
					//Already requested this offset/bitmap
					return;
				}
				if (fMulticastConstants.sDebug)
					fMulticastConstants.log("Requesting missing packets from "+myBuffers.getExpectedId()+" "+map.toString());
				// Stays false until completed() is called, so queue and reQueue refuse new runs
				// while a request is outstanding.
				completed = false;
				myManager.missingPacket(offset, map);
				myMissingOffset = myBuffers.getExpectedId();
				myMap = map;
			}
		} catch (Throwable e) {
			fLogger.println(e);
		}
	}
}

/*
 * Sends acknowledgements of the receiver's expected packet id on a timer and starts missing-packet
 * recovery. The constructor registers the task with the scheduler at the keep-alive interval. Each
 * run calls sendAck, and the interval it picks is what reSchedule hands back for the next run.
 * checkAck lets other code force an ack once the unacknowledged gap grows too large. close makes
 * reSchedule return -1 and removes the task.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

public class fLastBufferMonitorTask extends fScheduledTask {
	private final fBufferManager myBuffers;
	private final fMulticastReceiverManager myManager;
	private final fMissingPacketTask myMissingPacketTask;
	private final fMulticastConfig myConfig;
	private final boolean mySendAck;

	private long myAck = 0;
	/**
	 * Gap between the expected id and the last ack that forces an ack. A window of 30 gives 30 -
	 * 10 = 20, and a window of 10 gives 10 - 3 = 7 because of integer division.
	 */
	private long forceAckCount;
	private long myTimer;
	/**
	 * Starts true because the constructor schedules the task at once; only close clears it.
	 */
	private boolean isQueued = true;

	public fLastBufferMonitorTask(fMulticastReceiverManager manager,
			fBufferManager buffers, fMissingPacketTask missingPacketTask,
			fMulticastConfig config) {
		myConfig = config;
		myBuffers = buffers;
		myManager = manager;
		myMissingPacketTask = missingPacketTask;
		myTimer = myConfig.getKeepAliveTime();
		forceAckCount = myConfig.getAckWindowSize()
				- (myConfig.getAckWindowSize() / 3);
		mySendAck = myConfig.getMode() == fMulticastConfig.sReliableMode;
		fThreadScheduler.getInstance().addTask(this, myTimer);
	}

	public void close() {
		isQueued = false;
		fThreadScheduler.getInstance().delTask(this);
	}

	public boolean sendAck() {
		return sendAck(false);
	}

	/**
	 * Synchronized so the compare-and-update of myAck is not split between the scheduler thread
	 * and checkAck callers. Forcing skips the queue-size, changed-id and isQueued checks, but
	 * never the reliable-mode check.
	 */
	public synchronized boolean sendAck(boolean force) {
		if (mySendAck
				&& (force
						|| (myBuffers.getQueueSize() < myConfig
								.getMaxOutstandingPackets()
								&& myAck != myBuffers.getExpectedId() && isQueued))) {
			myAck = myBuffers.getExpectedId();
			myManager.sendAck(myAck);
			return true;
		}
		return false;
	}

	public void checkAck() {
		// Example: expected 125, last ack 100, forceAckCount 20 gives a gap of 25 > 20, so an ack
		// is forced.
		if (myBuffers.getExpectedId() - myAck > forceAckCount) {
			sendAck(true);
		}
	}

	@Override
	public long reSchedule() {
		if (isQueued) {
			return myTimer;
		}
		return -1l;
	}

	@Override
	public void execute() {
		try {
			if (!isQueued) {
				return;
			}
			// When no ack goes out, the next run returns to the normal keep-alive interval.
			if (!sendAck()) {
				myTimer = myConfig.getKeepAliveTime();
				if (myBuffers.isMissingPacket()) {
					// Resend missing
					myMissingPacketTask.queue();
				}
			} else {
				if (myBuffers.getQueueSize() < myConfig
						.getMaxOutstandingPackets()) {
					myTimer = myConfig.getKeepAliveTime();
				} else {
					// No pause /burst rather than crawl
					myTimer = 10;
				}
			}
			if (myBuffers.isMissingPacket()) {
				// Resend missing
				myMissingPacketTask.queue();
			}
		} catch (Exception e) {
			fLogger.println(e);
		}
	}
}

package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

/**
 * The <code>nChannelQueue</code> class defines common Queue fields and
 * methods shared by its subclasses
 * 
 */
public abstract class nChannelQueue {
	// Static class version descriptor
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.53 $"; //$NON-NLS-1$
	protected nChannelAttributes nca = null;
	protected String mySelector = null;
	protected long myLastEID = -1;
	protected long myLastAck = -1;
	protected boolean myMaintainPriority = false;
	protected boolean myIsInfiniteWindow = false;
	private boolean hasFlowOff = false;
	private nEvent flowOn = null;
	private nEvent flowOff = null;
	protected boolean myAutoAck = false;
	protected String myNamedSub;
	protected long myNamedSubId = -1;
	protected boolean isSharedNamedObject = false;
	protected int myWindowSize = -1;
	protected long mySessionId = 0;
	protected boolean requestPurge = false;
	protected Reconnect reconTask = new Reconnect();

	/**
	 * Tells the server to stop sending events until startFlow() is called
	 */
	public void stopFlow() {
		try {
			synchronized (this) {
				// Only the first stop sends a flow-off event; later calls do nothing until
				// startFlow clears the flag. The flag is set before the write, so if the write
				// throws, flow stays marked off and the error is only logged.
				if (!this.hasFlowOff) {
					this.hasFlowOff = true;
					// The flow-off event is built once and reused for every later stop.
					if (flowOff == null) {
						this.flowOff = new nFlowControl(nca.getUniqueId(), (byte) 0);
					}
					writeEvent(flowOff, nConstants.getEVENTWAIT());
				}
			}
		} catch (Exception e) {
			// Log an error
			fLogger.log.report(fLogger.sFailure, "nChannelQueue error :" + e.toString());
		}
	}

	/**
	 * @return the last received eid - Returns -1 if no event has been received
	 */
	public long lastReceivedEID() {
		return this.myLastEID;
	}

	/**
	 * Tells the server to begin delivering events
	 */
	protected void startFlow() {
		try {
			synchronized (this) {
				// Flow-on is sent only while a stop is outstanding, so calling this while events
				// are already flowing sends nothing.
				if (this.hasFlowOff) {
					this.hasFlowOff = false;
					if (flowOn == null) {
						this.flowOn = new nFlowControl(nca.getUniqueId(), (byte) 1);
					}
					this.writeEvent(flowOn, nConstants.getEVENTWAIT());
				}
			}
		} catch (Exception e) {
			fLogger.log.report(fLogger.sFailure, "nChannelQueue error :" + e.toString());
		}
	}

	/**
	 * Internal method that attempts to resubscribe the channel to the server
	 * 
	 * @throws Exception
	 */
	protected void reconnectSub() throws Exception {
		fLogger.println(fLogger.sFailure, "Resubscribing to " + nca.getName());
		synchronized (this) {
			long tmpLastAck = this.myLastEID;
			nUserSubscribe cn = null;

			// Channel mode 101 resubscribes from myLastEID unchanged, keeps the priority setting
			// and never asks for a purge.
			if (nca.getChannelMode() == nConstants.CHAN_MODE_QUEUE) {
				cn = new nUserSubscribe(nca, myLastEID, mySelector, myNamedSubId, mySessionId, false, this.myIsInfiniteWindow);
				cn.setMaintainPriority(myMaintainPriority);
			} else {
				// Sets the resume position. A named subscription sends its window size instead of
				// an EID. Otherwise it sends the EID after the last one received, so 41 becomes
				// 42, while -1 stays -1 so the first event is not skipped.
				tmpLastAck = myLastEID;
				// Add a 1 to the last EID received to ensure we don't get a
				// duplicate
				if (myNamedSubId != -1) {
					// ensures that the window size is used to get the events
					// again
					tmpLastAck = myWindowSize;
				} else if (myLastEID >= 0) {
					// If myLastEID -1 then we do not want to add 1 to this as
					// that will skip the first event of the channel
					tmpLastAck++;
				}
				cn = new nUserSubscribe(nca, tmpLastAck, mySelector, myNamedSubId, mySessionId, requestPurge, this.myIsInfiniteWindow);
				cn.setReconnect(true);
			}
			// The outcome arrives later in RequestCallback, which decides whether to retry.
			cn.setSynchronous(false);
			cn.setCallback(new RequestCallback());
			writeEvent(cn, nConstants.getEVENTWAIT());
		}
	}

	protected class RequestCallback implements nRequestCallback {
		public void response(nEvent originalEvent, nEvent deliveredEvent) {
			// A returned subscribe, or an exception event with id 6, counts as success and resets
			// the attempt count.
			if (deliveredEvent instanceof nUserSubscribe || (deliveredEvent instanceof nExceptionEvent && ((nExceptionEvent) deliveredEvent).getExceptionId() == nExceptionFactory.nUserAlreadySubscribed)) {
				fLogger.println(fLogger.sWarning, "Resubscribed to " + nca.getName());
				reconTask.reset();
			} else {
				reconTask.retryOrGiveUp();
			}
		}
	}

	protected class Reconnect extends fScheduledTask {
		private int maxAttempts = 120;
		private int attempts = 0;

		public long reSchedule() {
			return -1;
		}

		public void reset() {
			this.attempts = 0;
		}

		void retryOrGiveUp() {
			if (attempts < maxAttempts) {
				fLogger.println(fLogger.sFailure, "Unable to resubscribe to " + nca.getName() + " retrying.");
				fThreadScheduler.getInstance().addTask(this, 1000);
			} else {
				fLogger.println(fLogger.sFatal, "Unable to resubscribe to " + nca.getName() + " giving up as max retries reached");
			}
		}

		public void execute() {
			try {
				// Counted before the call, so an attempt that throws still counts toward the
				// limit; it is then retried like a rejected resubscribe.
				attempts++;
				reconnectSub();
			} catch (Exception e) {
				retryOrGiveUp();
			}
		}
	}

	// To be implemented by sub-classes
	protected abstract void sendNamedAck(long namedSubId, long[] serial, long lastSerial, boolean isCheckpoint, boolean wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

	protected abstract void sendNamedRollback(long namedSubId, long[] serial, long lastSerial, boolean isCheckpoint, boolean wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

	protected abstract nEvent writeEvent(nEvent ev, long timeout) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

	protected abstract nQueueTransactionStatus commit(long id) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

	protected abstract nQueueTransactionStatus rollback(long id) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

	private nUnAckedEventManager unackedEventManager;

	protected void setUnackedEventManager(nUnAckedEventManager unackedEventManager) {
		this.unackedEventManager = unackedEventManager;
	}

	protected nUnAckedEventManager getUnackedEventManager() {
		return unackedEventManager;
	}

	/**
	 * Reconnects the listeners in the namespace
	 * 
	 * @throws Exception
	 */
	protected void reconnectListeners() throws Exception {
		nConnectionSubscribe cn = new nConnectionSubscribe(this.nca, true);
		writeEvent(cn, nConstants.getEVENTWAIT());
	}
}

/*
 * Joins the multicast stream described by an nMulticastDetails event, reads events from it and
 * hands each one to the owning session. The receiver registers itself as the stream's read
 * listener. dataReady runs execute inline when the session has no thread pool; otherwise it queues
 * this task on the read pool, and the queued flag keeps at most one copy pending. After each run,
 * reQueue decides whether the task runs again. Any read failure tears the stream down. Once the
 * linked transition manager is in sync and has seen no TCP event for 10 seconds, execute removes
 * it from the session.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.fMulticastClient;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

class nMulticastReceiver implements fTask, fAsyncReadListener {
	private nSession mySession;
	private fMulticastClient myMulticastClient;
	private fEventInputStream myMulticastReceiver;
	private short myMulticastStreamId;
	private boolean queued;
	private nMulticastStreamTransitionManager myTransitionManager;

	/**
	 * Internal receiver
	 * 
	 * @param sess
	 * @param event
	 * @param mgr
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public nMulticastReceiver(nSession sess, nMulticastDetails event, nMulticastStreamTransitionManager mgr)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		mySession = sess;
		queued = false;
		// The stream id is kept on its own field because it stays the key for removeReceiver and
		// the session's receiver map after the client is set to null.
		myMulticastStreamId = event.getStreamId();
		
		//Find local binding interface
		event.getConfig().setLocalBindingAdapter(System.getProperty("BindingInterface", null)); //$NON-NLS-1$
		myMulticastClient = fMulticastManager.getInstance().createReceiver(event.getStreamId(), event.getConfig(), mySession.myConnection, this);
		myMulticastClient.sendReady();
		myTransitionManager = mgr;
	}

	/** Called when data is available; reads inline or queues this task on the read pool */
	public void dataReady() throws IOException {
		if (mySession.myThreadPool == null) {
			execute();
		} else {
			synchronized (this) {
				// A null client means the receiver has already been torn down, so no task is
				// queued for it.
				if (!queued && myMulticastClient != null) {
					queued = true;
					fThreadPool.getReadPool().addTask(this);
				}
			}
		}
	}

	/**
	 * Runs the tasks required
	 */
	public void execute() {
		try {
			// The event stream is built lazily on the first run, wrapping the client's input
			// stream with the session's factory.
			if (myMulticastReceiver == null)
				myMulticastReceiver = new fEventInputStream(myMulticastClient.getInputStream(), mySession.sMyFactory);
			nEvent ev;
			while (myMulticastReceiver.available() != 0) {
				ev = (nEvent) myMulticastReceiver.readEvent();

				if (ev instanceof nPublished)
					((nPublished) ev).setMulticastDelivered(true);

				mySession.processEvent(ev);
			}
		} catch (Exception fe) {
			// The error is swallowed. Teardown only runs while the client is still set, so a later
			// failure or close() does not close and remove the stream twice.
			if (myMulticastClient != null) {
				if (myMulticastReceiver != null)
					myMulticastReceiver.close();
				fMulticastManager.getInstance().removeReceiver(myMulticastStreamId);
				myMulticastClient = null;
			}
		}

		// For example, with lastTCPEventIn at 1000 and the current time at 11001, 1000 + 10000 <
		// 11001, so the manager is removed. This check runs after the read loop even when reading
		// failed.
		if (myTransitionManager != null && myTransitionManager.inSync() && myTransitionManager.lastTCPEventIn() + 10000 < fTimer.currentTimeMillis()) {
			synchronized (mySession.myTransistionManager) {
				mySession.myTransistionManager.remove(myTransitionManager.getId());
				myTransitionManager = null;
			}
		}
	}

	/**
	 * Clears the queued flag and sets it again only if the client is open and bytes remain. A read
	 * error counts as nothing left to read.
	 */
	public synchronized boolean reQueue() {
		queued = false;
		try {
			if (myMulticastClient != null)
				queued = (myMulticastReceiver.available() != 0);
		} catch (IOException e) {
			queued = false;
		}
		return queued;
	}

	public void close() {
		synchronized (mySession.myMulticastRecievers) {
			mySession.myMulticastRecievers.remove(Short.valueOf(myMulticastStreamId));
		}
		if (myMulticastClient != null) {
			if (myMulticastReceiver != null)
				myMulticastReceiver.close();
			fMulticastManager.getInstance().removeReceiver(myMulticastStreamId);
			myMulticastClient = null;
		}
	}
}

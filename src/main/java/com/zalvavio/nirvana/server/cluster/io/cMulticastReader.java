/*
 * Reads cluster events arriving over multicast and hands them to the cluster connection manager.
 * dataReady builds the event stream on first use and queues this task on the read pool once.
 * execute drains the stream in time slices, and reQueue tells the pool whether to run again.
 * Events are filtered by their realm id before myMgr.process is called. Any read failure cleans up
 * the multicast link and closes this reader.
 */
package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.fMulticastClient;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nServerEventFactory;
import com.zalvavio.nirvana.server.io.nConnection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class cMulticastReader implements fTask, fAsyncReadListener
{
	private final fMulticastClient myMulticastClient;
	private final nClusterConnectionManager myMgr;
	/**
	 * Set when the task is put on the read pool and recomputed by reQueue, so that dataReady does
	 * not add a second copy.
	 */
	private boolean queued;
	private fEventInputStream multicastEventReader;
	private boolean isClosed;

	public cMulticastReader(nClusterConnectionManager cMgr, fMulticastConfig oConfig)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException
	{
		queued = false;
		myMgr = cMgr;
		isClosed = false;
		// Receiver id 1 must match the id removed in close. The receiver rides on the cluster
		// connection to the current master, and sendReady follows registration.
		myMulticastClient = fMulticastManager.getInstance().createReceiver((short) 1, oConfig,
				(fConnection) cMgr.getConnection(nClusterManager.getInstance().getMasterName()).getConnection(), this);
		myMulticastClient.sendReady();
	}

	public void close()
	{
		// close can be called again safely; the second call returns at once.
		if (isClosed)
			return;
		isClosed = true;
		if (multicastEventReader != null)
			multicastEventReader.close();
		fMulticastManager.getInstance().removeReceiver((short) 1);
	}

	public synchronized void dataReady()
	{
		if (multicastEventReader == null)
			try
			{
				// If building the stream fails, the reader stays null, and the next processStream
				// throws, which execute treats as a disconnect.
				multicastEventReader = new fEventInputStream(myMulticastClient.getInputStream(), nServerEventFactory.getDefault(),
						cConstants.getMaxBufferSize());
			}
			catch (IOException e1)
			{
				fLogger.println(e1);
			}
		if (queued == false && !isClosed)
		{
			queued = true;
			fThreadPool.getReadPool().addTask(this);
		}
	}

	// Returns the number of events processed
	private int processStream() throws Exception
	{
		int i = 0;
		nConnection connection = myMgr.getConnection(nClusterManager.getInstance().getMasterName());
		int av = multicastEventReader.available();

		if (av == 0)
			return 0;
		while (av != 0 && !isClosed)
		{
			nClusterEvent ev = null;
			synchronized (multicastEventReader)
			{
				fBaseEvent base = multicastEventReader.readEvent();
				if (base instanceof nClusterEvent)
				{
					ev = (nClusterEvent) base;
				}
			}
			// On a slave, the first cluster event read while the master connection is out of sync
			// sends sConnectionInSync and marks it in sync. This happens once until the flag is
			// cleared again.
			if (connection != null && ev != null && !connection.isInSync() && nClusterManager.getInstance().isSlave())
			{
				try
				{
					connection.write(new nClusterEvent(nClusterEvent.sConnectionInSync, (nEvent) null));
					connection.setInSync(true);
				}
				catch (Exception e)
				{
					fLogger.println(e);
				}
			}
			// With own id 7: id 3 and 0 are processed; 7 is skipped; -7 is processed because its
			// negation matches; -3 is skipped.
			if (ev != null && (ev.getUniqueRealmId() != myMgr.getUniqueRealmId() || ev.getUniqueRealmId() == 0 )
					&& (ev.getUniqueRealmId() >= 0 || (ev.getUniqueRealmId() * -1) == myMgr.getUniqueRealmId()
							|| ev.getUniqueRealmId() == 0))
			{
				i++;
				myMgr.process(connection, ev);
			}
			av = multicastEventReader.available();
		}
		return i;
	}

	public void execute()
	{
		int priority = Thread.currentThread().getPriority();
		try
		{
			// The deadline moves 100 ms forward each time a pass processes an event. The loop
			// keeps polling until 100 ms pass with nothing processed.
			long maxTimeSlice = 100;
			long startTime = fTimer.currentTimeMillis();
			long finishTime = startTime + maxTimeSlice;
			while (finishTime > fTimer.currentTimeMillis())
			{
				int res = processStream();
				if (res != 0)
					finishTime = fTimer.currentTimeMillis() + maxTimeSlice;
			}
		}
		catch (Exception e) // Disconnect.
		{
			// Any exception, including one from a reader that was never built, tears down the
			// multicast link before closing.
			myMgr.cleanUpMulticast();
			close();
			return;
		}
		finally
		{
			// The thread's priority is restored even on the disconnect path.
			Thread.currentThread().setPriority(priority);
		}
	}

	/**
	 * Tells the pool whether to run this task again. On an IOException queued is cleared.
	 */
	public synchronized boolean reQueue()
	{
		try
		{
			// Runs under the same lock as dataReady, so the queued flag and the pool decision stay
			// consistent.
			queued = multicastEventReader.available() != 0 && !isClosed;
		}
		catch (IOException e)
		{
			queued = false;
		}
		return queued;
	}

	public fMulticastClient getMulticastClient()
	{
		return myMulticastClient;
	}
}

/*
 * Multiplexes many logical nConnection sessions over one physical inter-realm link to a remote
 * realm. A daemon thread started in the constructor reads comms events and dispatches them by
 * command: 10 asks to open a session, 12 accepts it, 14 refuses it, 16 closes it and 20 carries
 * data. Outbound opens wait in myOutstanding under a local id until the peer answers, then move to
 * myConnections under a combined id. The listener methods forward link state to registered
 * connection callbacks, while flow resume callbacks fire once on reconnection.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fGenerateUniqueId;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.events.nServerCommsEvent;
import com.zalvavio.nirvana.server.security.nSecurityManager;
import com.zalvavio.nirvana.server.tlr;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class nConnectionMultiplexor extends fThread implements nConnectionStateListener
{
	/**
	 * Outbound opens sent as command 10 and still waiting for 12 or 14, keyed by the local session
	 * id; entries leave on a reply, on going offline, on close or on disconnect.
	 */
	private final ConcurrentHashMap<Long,nConnection> myOutstanding;
	/**
	 * Live sessions keyed by the combined id, whose upper 32 bits are the opener's id and whose
	 * lower 32 bits are the acceptor's.
	 */
	private final ConcurrentHashMap<Long,nConnection> myConnections;
	private final nFlowControlManager myFlowControlMgr;
	private final String name;
	private final nPhysicalConnection myConnection;
	private final nSecureRealm myRealm;
	private final CopyOnWriteArrayList<nConnectionCallback> myCallbacks;
	private final CopyOnWriteArrayList<nFlowResumeCallback> myFlowList;
	private final AtomicBoolean started;
	/**
	 * Counter behind getNextSessionId, seeded from a non-negative generated value.
	 */
	private final AtomicInteger sessionID = new AtomicInteger();
	
	private volatile boolean isClosed = false;
	
	
	public nConnectionMultiplexor(nSecureRealm aRealm) {
		super();
		myRealm = aRealm;
		myConnections = new ConcurrentHashMap<Long, nConnection>();
		myOutstanding = new ConcurrentHashMap<Long, nConnection>();
		myFlowControlMgr = new nFlowControlManager(this);
		
		this.myConnection = new nPhysicalConnection(myRealm, this,nSecurityManager.getInstance());
		
		myFlowList = new CopyOnWriteArrayList<nFlowResumeCallback>();
		myCallbacks = new CopyOnWriteArrayList<nConnectionCallback>();

	
		// Generate a session Id for this multiplexor
		int id = 0;
		// Retries until the value is non-negative, so the >> 32 in commands 12 and 14 gets the
		// opener's id back intact.
		do
		{
			id = fGenerateUniqueId.generate(tlr.getInstance().getLocalRealm());
		} while (id < 0);
		
		sessionID.set(id);
		
		this.setDaemon(true);
		
		
		name = "Realm-Connection:"+aRealm.getName();
		super.setName(name);
		started = new AtomicBoolean(false);
		// The read loop in run() begins here, independently of startConnections.
		this.start();

	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public nSecureRealm getRemoteRealm()
	{
		return myRealm;
	}

	/**
	 * Copies the new realm's interface list into the held realm and logs each entry with its
	 * inter-realm flag.
	 */
	public void updateRealmConfig(nSecureRealm theRealm)
	{
		StringBuilder sb = new StringBuilder();
		Vector cons = theRealm.getConnections();		
		fConnectionDetails[] ct = new fConnectionDetails[cons.size()];
		sb.append(theRealm.getName());
		sb.append(" : Updated interfaces : ");
		for (int i=0;i<cons.size();i++) 
		{
			ct[i] = (fConnectionDetails) cons.elementAt(i);
			sb.append(" <");
			sb.append(ct[i].toString());
			sb.append(" [InterRealm:");
			sb.append(ct[i].getAllowForInterRealm());
			sb.append("] >");
		}
		myRealm.setConnectionsDetails(ct);
		fLogger.println(fLogger.sSecurity, sb.toString());
	}

	public fSubject getSubject()
	{
		return myConnection.getSubject();
	}


	public void startConnections()
	{
		// getAndSet makes repeated calls start reconnection only once for the life of this object.
		if (!started.getAndSet(true))
		{
			myConnection.startReconnection();
		}
	}

	public void reset()
	{
		myConnection.reset();
	}

	public String getConnectionId()
	{
		return myConnection.getConnection().getID();
	}
	
	public void disconnected()
	{	
		// Only sessions whose isClient() is true are reported to the accept handler and closed;
		// every session is then dropped.
		for (nConnection con : myConnections.values())
		{
			if (con.isClient())
			{
				nConnectionManager.getInstance().handleClose(con.getName(),this,con);
				con.closed();
			}
		}
		
		myConnections.clear();

		for (nConnectionCallback cb : myCallbacks)
		{
			cb.disconnected(myRealm);
		}
	}

	public void connected()
	{
		for (nConnectionCallback cb : myCallbacks)
		{
			try
			{
				// Each callback is guarded, so one failing listener does not stop the rest from
				// being told.
				cb.connected(myRealm,myConnection.getSubject(),myConnection.getConnection().getID());
			}catch (Throwable t)
			{
				fLogger.println(fLogger.sFailure,t);
			}
		}
	}

	public void closed()
	{
		
		
	}

	public fBaseConnection getConnection()
	{
		return this.myConnection.getConnection();
	}

	public void write(nConnection aConnection, nEvent anEvent) throws IOException
	{
		// Tags the event with this session's id before writing it on the shared physical link.
		nServerCommsEvent event = new nServerCommsEvent(aConnection.getSessionId(), anEvent);
		myConnection.write(event,-1);
	}

	public nSecureRealm getRealm()
	{
		return myRealm;
	}

	public void close()
	{
		// Setting isClosed lets threads blocked in connect leave their wait loop within about a
		// second; closing the physical link makes run() return once it sees isClosed().
		isClosed = true;
		myOutstanding.clear();
		this.myConnection.close();
	}

	public void accept(fDriver aDriver, fEventInputStream is)
	{
		// If the physical link refuses the inbound driver, the driver is closed and any close
		// error is ignored.
		if (!this.myConnection.acceptRemoteDriver(aDriver,is))
		{
			try
			{
				aDriver.close();
			}catch (Exception e)
			{
			}
		}
	}

	/**
	 * Example: at Integer.MAX_VALUE the increment wraps to a negative value, so a fresh
	 * non-negative seed is generated and then incremented.
	 */
	private long getNextSessionId()
	{
		int lSessionId = sessionID.incrementAndGet();
		if (lSessionId < 0)
		{
			int id = 0;
			do
			{
				id = fGenerateUniqueId.generate(tlr.getInstance().getLocalRealm());
			} while (id < 0);
			
			sessionID.set(id);
			lSessionId = sessionID.incrementAndGet();
		}
		
		return lSessionId;
	}

	public nConnection connect(String aName) throws IOException
	{
		nServerCommsEvent event;
		nConnection conn = null;
		if (myConnection.isOnline())
		{
			// Created with true here and with false for sessions accepted in processEvent; the id
			// stays local until command 12 replaces it.
			conn = new nConnection(getNextSessionId(), this, aName, true);
			myOutstanding.put(conn.getSessionId(),conn);
			event = new nServerCommsEvent((byte) 10, conn.getSessionId());
			event.setName(aName);
			myConnection.write(event,-1);
	
			synchronized (conn)
			{
				// Waits in one-second slices, so loss of the link or close() is noticed even
				// without a notify from command 12 or 14.
				while (!conn.isConnectFinished() && !isClosed)
				{
					try
					{
						conn.wait(1000);
					} catch (InterruptedException e)
					{
					}
					if (!myConnection.isOnline())
					{
						myOutstanding.remove(conn.getSessionId());
						conn = null;
						break;
					}
				}
			}
		}
		// A refusal (14) leaves the id at -1 and is reported as an exception. Going offline or
		// close() returns null instead.
		if ((conn != null) && !conn.isConnectFinished())
		{
			conn = null;
		}
		if ((conn != null) && (conn.getSessionId() == -1))
		{
			throw new IOException("Unknown handler");
		}
		return conn;
	}

	/**
	 * The close notice is only sent while online, with a 1000 timeout, and the session is
	 * forgotten locally either way.
	 */
	public void disconnect(nConnection aConnection)
	{
		if (myConnection.isOnline())
		{
			try
			{
				myConnection.write(new nServerCommsEvent((byte) 16, aConnection.getSessionId()), 1000);
			}catch (IOException e) 
			{
				fLogger.log.report(fLogger.sFatal, "nConnectionMultiplexor : failed to write connection closed");
			}
		}
		myConnections.remove(aConnection.getSessionId());
		myOutstanding.remove(aConnection.getSessionId());
	}

	@SuppressFBWarnings("NN_NAKED_NOTIFY") 
	public void processEvent(nServerCommsEvent event) throws Exception
	{
		long sId;
		long con;
		nConnection conn;
		switch (event.getCommand())
		{
			case 10:
				sId = event.getSessionId();
				// Builds the combined id: requester id 5 and local id 7 give (5 << 32) + 7 =
				// 21474836487.
				con = (sId << 32) + getNextSessionId();
				conn = new nConnection(con, this, event.getName(), false);

				// The reply carries the combined id; with no handler for the name or no link,
				// command 14 refuses and nothing is stored.
				if (nConnectionManager.getInstance().canHandleAccept(event.getName()))
				{
					if (myConnection.isOnline())
					{
						myConnections.put(conn.getSessionId(),conn);
						nServerCommsEvent se = new nServerCommsEvent((byte) 12,conn.getSessionId());
						myConnection.write(se,-1);
						// Reply 12 is written before the accept handler runs.
						nConnectionManager.getInstance().handleNewAccept(event.getName(),this,conn);
					} else
					{
						nServerCommsEvent se = new nServerCommsEvent((byte) 14,conn.getSessionId());
						myConnection.write(se,-1);
					}
				} else
				{
					nServerCommsEvent se = new nServerCommsEvent((byte) 14,conn.getSessionId());
					myConnection.write(se,-1);
				}
				break;
			case 16:
				conn = myConnections.get(event.getSessionId());
				if (conn != null)
				{
					conn.closed();
					myConnections.remove(conn.getSessionId());
				}
				break;
			case 12:
				sId = event.getSessionId();
				// Shifting right by 32 recovers the opener's original id, e.g. 21474836487 >> 32 =
				// 5, to find the pending entry.
				con = event.getSessionId() >> 32;
				conn = myOutstanding.get(con);
				if (conn != null)
				{
					// Removal uses the old local id, so it must come before setSessionId; the
					// session is then re-keyed under the combined id and the waiter in connect is
					// woken.
					myOutstanding.remove(conn.getSessionId());
					conn.setSessionId(sId);
					conn.setConnectFinished(true);
					myConnections.put(conn.getSessionId(),conn);
					synchronized (conn)
					{
						conn.notify();
					}
				}
				break;
			case 14:
				con = event.getSessionId() >> 32;
				conn = myOutstanding.get(con);
				if (conn != null)
				{
					myOutstanding.remove(conn.getSessionId());
					// -1 marks a refusal, which connect turns into an IOException.
					conn.setSessionId(-1);
					conn.setConnectFinished(true);
					synchronized (conn)
					{
						conn.notify();
					} 
				}
				break;
			case 20:
				// Data for an unknown session is answered with command 16, so the peer closes its
				// side.
				conn = myConnections.get(event.getSessionId());
				if (conn != null)
				{
					conn.handleData(event.getEvent());
				} else
				{
					myConnection.write(new nServerCommsEvent((byte) 16,event.getSessionId()),-1);
				}
				break;
		}
	}

	@Override
	@SuppressFBWarnings("NP_NULL_PARAM_DEREF") 
	public void run()
	{
		fLogger.println(fLogger.sWarning,"Starting inter-realm read thread:" + myRealm.getName());
		nServerCommsEvent event = null;
		while (true)
		{
			try
			{
				// Events that are not comms events are skipped; the thread ends once the link
				// reports closed.
				while (event == null && !myConnection.isClosed())
				{
					nEvent e = myConnection.read();
					if (e instanceof nServerCommsEvent)
					{
						event = ((nServerCommsEvent)e);
					}
					if (myConnection.isClosed())
					{
						fLogger.println(fLogger.sWarning,"Closing inter-realm read thread :" + myRealm.getName());
						return;
					}
				}
				// If processEvent throws, event is not cleared, so the same event is processed
				// again after the one-second pause.
				processEvent(event);
				event = null;
			} catch (Throwable e)
			{
				fLogger.println(fLogger.sSuccess,e);
				if (myConnection.isClosed())
				{
					fLogger.println(fLogger.sWarning,"Closing inter-realm read thread :"+myRealm.getName());
					return;
				} else
				{
					try
					{
						Thread.sleep(1000);
					} catch (Exception e1)
					{
					}
				}
			}
		}
	}

	public boolean wouldBlock()
	{
		return myConnection.wouldBlock();
	}


	/**
	 * The flow manager is registered as a reconnection handler only when it is not already listed,
	 * so each registration triggers reconnect() at most once.
	 */
	public void addResumeCallback(nFlowResumeCallback aCallback)
	{
		myFlowList.add(aCallback);
		if (myConnection.getConnection().getDisconnectedList(myFlowControlMgr) == null)
		{
			myConnection.getConnection().addReconnectionHandler(myFlowControlMgr);
		}
	}

	public void reconnect()
	{
		// Iterates a snapshot and removes each callback after resuming it, so each fires once;
		// callbacks added meanwhile wait for the next reconnection.
		nFlowResumeCallback[] list = new nFlowResumeCallback[myFlowList.size()];
		list = myFlowList.toArray(list);
		for (nFlowResumeCallback frc : list)
		{
			if (frc != null)
			{
				frc.resume();
				myFlowList.remove(frc);
			}
		}
	}

	public void addConnectionCallback(nConnectionCallback aCallback)
	{
		myCallbacks.add(aCallback);
		// A callback added while online is told at once, so it does not miss the current
		// connection.
		if (myConnection.isOnline())
		{
			aCallback.connected(myRealm,myConnection.getSubject(),myConnection.getConnection().getID());
		}
	}

	public void delConnectionCallback(nConnectionCallback aCallback)
	{
		// Removes only the first entry identical by reference, without using equals.
		for (int i=0;i<myCallbacks.size();i++)
		{
			if (myCallbacks.get(i) == aCallback)
			{
				myCallbacks.remove(i);
				return;
			}
		}
	}

	public boolean isOnline()
	{
		return myConnection.isOnline();
	}
}

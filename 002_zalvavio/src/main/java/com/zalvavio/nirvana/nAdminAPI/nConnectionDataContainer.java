/*
 * Holds one connection's fixed attributes and its latest traffic figures. The constructor records
 * the attributes and, when a realm is given, registers the container as that realm's close
 * listener. update copies counters and timings from a status record, turns the sent and received
 * event ids into names through the default event factory, and then notifies observers. closed
 * drops the realm reference when that realm is reported, and close deregisters from the realm if
 * one is still held.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;

import java.util.Hashtable;
import java.util.Observable;

//class to hold the attributes of a connection
//ie, the statistics are refreshed on each status broadcast
class nConnectionDataContainer extends Observable implements nPkgCloseListener {
	protected String myId;
	protected String[] mySubject;
	protected String myProtocol;
	protected String myJavaVersion;
	protected String myOSVersion;
	protected String myOSName;
	protected String myBuildName;
	protected String myBuildDate;
	protected long myEventTx;
	protected long myEventRx;
	protected long myByteTx;
	protected long myByteRx;
	protected long myLastTxTime;
	protected long myLastRxTime;
	protected int myQueueSize;
	protected long myUpTime;
	protected int myLatency;
	protected String myLastTxEvent;
	protected String myLastRxEvent;
	protected Hashtable<nNode, String> myUsers = new Hashtable<nNode, String>();
	protected nRealmNode myRealm;
	protected boolean wasClosedByClient = false;
	protected boolean isMulticastEnabled = false;
	protected boolean requirePriorityConnection = false;
	protected String mySessionName;

	public void closed(nRealmNode aRealm)
	{
		// Clearing the reference here also makes a later close() skip delCloseListener for a realm
		// that has already reported itself closed.
		if (aRealm.equals(myRealm))myRealm=null;
	}
	
	protected nConnectionDataContainer(String anId, String[] subject, String protocol, nRealmNode realm, String javaversion, String osversion, String osname, String buildname, String builddate, boolean multicast, boolean priority, String sessionName) {
		myId = anId;
		mySubject = subject;
		myProtocol = protocol;
		myRealm = realm;
		myJavaVersion = javaversion;
		myOSVersion = osversion;
		myOSName = osname;
		myBuildName = buildname;
		myBuildDate = builddate;
		isMulticastEnabled = multicast;
		requirePriorityConnection = priority;
		// The listener is registered only when a realm is given, and close() checks the same field
		// before deregistering.
		if ( myRealm != null ) myRealm.addCloseListener(this);
		this.mySessionName = sessionName;
	}

	protected void update(nConnectionStatus info) {
		myQueueSize = info.getQueueSize();
		myUpTime = info.getUptime();

		myByteTx = info.getSentBytes();
		myLastTxTime = info.getSentTime();
		myEventTx = info.getSentCount();
		myByteRx = info.getReceivedBytes();
		myLastRxTime = info.getReceivedTime();
		myEventRx = info.getReceivedCount();
		nAdminEventFactory eventFactory = (nAdminEventFactory) nAdminEventFactory.getDefault();
		myLastTxEvent = eventFactory.getName(info.getSentEventId());
		myLastRxEvent = eventFactory.getName(info.getReceivedEventId());
		myLatency = info.getLatency();
		// Observable.notifyObservers does nothing unless the changed flag is set, so this call is
		// what makes the refresh reach observers.
		setChanged();
		// An exception thrown by an observer is logged rather than passed on, so update still
		// returns normally with every field already refreshed.
		try {
			notifyObservers();
		} catch (Exception e) {
			nConstants.logger.fatal(e);
		}
	}

	public void close()
	{
		if (myRealm != null) myRealm.delCloseListener(this);
	}
}

/*
 * Holds the identity and traffic statistics of one client connection, which nConnectionDetails
 * reads field by field and whose change notifications it forwards to its own observers. The
 * constructor registers the container as a close listener on its realm. update copies a status
 * snapshot into the counters and then notifies observers. close removes the listener again.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;

import java.util.Hashtable;
import java.util.Observable;

/**
 * Container for the connection data for a specific connection.
 * 
 *
 */
class nConnectionDataContainer extends Observable implements nPkgCloseListener
{
	protected String myId;
	protected String mySessionName;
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
    protected boolean wasClosedByClient = false;
    protected boolean isMulticastEnabled = false;
    protected boolean requirePriorityConnection = false;
	
	protected nRealmNode myRealm;
	/**
	 * Maps each bound node to the selector string the client uses for it, as read through
	 * getBoundNodes and getSelector.
	 */
	protected Hashtable<nNode, String> myUsers;

	/**
	 * The reference is cleared only when the closing realm matches the one given at construction,
	 * after which getRealmName returns null.
	 */
	public void closed(nRealmNode realm)
	{
		if(realm.equals(myRealm))
			myRealm = null;
	}
	
	protected nConnectionDataContainer(String serviceName, String[]subject, String protocol, nRealmNode realm, String java, 
									    String osVer, String osName,String build,String buildDate, boolean multicast, 
									    boolean requirePriority)
	{
		myUsers = new Hashtable<nNode, String>();
		myId = serviceName;
		mySubject = subject;
		myProtocol = protocol;
		myRealm = realm;
		myJavaVersion = java;
		myOSVersion = osVer;
		myOSName = osName;
		myBuildName = build;
		myBuildDate = buildDate;
        isMulticastEnabled = multicast;
        requirePriorityConnection = requirePriority;
		// With a null realm nothing is registered, so closed never fires and close does nothing.
		if(myRealm != null)
			myRealm.addCloseListener(this);
	}
	
	protected void update(nConnectionStatus status)
	{
		myQueueSize = status.getQueueSize();
		myUpTime = status.getUptime();

		myByteTx = status.getSentBytes();
		myLastTxTime = status.getSentTime();
		myEventTx = status.getSentCount();	
		myByteRx = status.getReceivedBytes();
		myLastRxTime = status.getReceivedTime();
		myEventRx = status.getReceivedCount();	
		// Event ids become names through the default factory, which this cast requires to be an
		// nAdminEventFactory.
		nAdminEventFactory factory = (nAdminEventFactory)nAdminEventFactory.getDefault();
		myLastTxEvent = factory.getName(status.getSentEventId());
		myLastRxEvent = factory.getName(status.getReceivedEventId());
		myLatency = status.getLatency();

		// Without setChanged, notifyObservers would not notify anyone; observer exceptions are
		// logged so the update still completes.
		setChanged();
		try {
			notifyObservers();
		} catch(Exception e) {
			fLogger.log.report(fLogger.sFatal,e);
		}	
	}

	public void close()
	{
		if(myRealm != null)
			myRealm.delCloseListener(this);
	}
}
